/*
 * Builds apply/cancel work units for a panel, a fixed activity or the edit host's current
 * activity. Each factory method returns a builder that collects an index, a state id and a message
 * id, and build() turns them into a WorkUnitListener. Activity units look up the activity at each
 * apply or cancel and skip the call when none is found; they either open a session or hide the
 * busy indicator. Panel units start a busy-session task or create a template.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.unit;

import com.pf.common.base.Preconditions2;
import com.pf.common.utility.Exceptions;

import java.util.concurrent.Callable;

import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoveractivity.EditViewActivity;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.EditingSessionPanel;

public class WorkUnitFactory {
    /**
     * Does nothing on apply or cancel.
     */
    public static final WorkUnitListener NO_OP = new NoOpWorkUnit();

    public static WorkUnitBuilder forPanel(EditingSessionPanel.LegacySessionPanel panel) {
        // A null panel is rejected here, before any unit is built.
        return new PanelWorkUnitBuilder(Preconditions2.checkNotNull(panel));
    }

    public static WorkUnitBuilder forActivity(final BaseFragmentActivity activity) {
        return new CallableWorkUnitBuilder(new Callable<BaseFragmentActivity>() {
            @Override
            public BaseFragmentActivity call() throws Exception {
                return activity;
            }
        });
    }

    public static WorkUnitBuilder forEditView(final EditViewActivity.EditHost host) {
        // The host is asked for its activity each time the unit runs, so a unit built early
        // follows the host's current edit activity.
        return new CallableWorkUnitBuilder(new Callable<BaseFragmentActivity>() {
            @Override
            public BaseFragmentActivity call() throws Exception {
                return host.getEditActivity();
            }
        });
    }

    public static class NoOpWorkUnit implements WorkUnitListener {
        @Override
        public void apply() {

        }

        @Override
        public void cancel() {

        }
    }

    public static abstract class WorkUnitBuilder {
        /**
         * All three default to 0 when their setters are not called.
         */
        int index;
        long stateId;
        int messageResId;

        public WorkUnitBuilder() {
        }

        public WorkUnitBuilder setStateId(long stateId) {
            this.stateId = stateId;
            return this;
        }

        public WorkUnitBuilder setIndex(int index) {
            this.index = index;
            return this;
        }

        /**
         * The busy text's string id (BusyIndicatorDialog.Text); kept with the builder, the busy
         * indicator itself shows no text.
         */
        public WorkUnitBuilder setMessage(int stringResId) {
            this.messageResId = stringResId;
            return this;
        }

        public abstract WorkUnitListener build();
    }

    private static abstract class ActivityWorkUnit implements WorkUnitListener {
        private final Callable<BaseFragmentActivity> activityCallable;
        final int index;
        final long stateId;

        /**
         * Index and stateId are copied here, so setter calls on the builder after build() do not
         * reach this unit.
         */
        ActivityWorkUnit(CallableWorkUnitBuilder builder) {
            this.activityCallable = builder.activityCallable;
            this.index = builder.index;
            this.stateId = builder.stateId;
        }

        @Override
        public void apply() {
            // With no activity, for example when the edit host has none at the moment, apply does
            // nothing.
            final BaseFragmentActivity activity = Exceptions.call(activityCallable);
            if (activity != null) {
                onApply(activity);
            }
        }

        @Override
        public void cancel() {
            // The lookup from apply is repeated here because the activity may differ between the
            // two calls.
            final BaseFragmentActivity activity = Exceptions.call(activityCallable);
            if (activity != null) {
                onCancel(activity);
            }
        }

        abstract void onApply(final BaseFragmentActivity activity);
        abstract void onCancel(final BaseFragmentActivity activity);

        private static class DefaultActivityWorkUnit extends ActivityWorkUnit {
            DefaultActivityWorkUnit(CallableWorkUnitBuilder builder) {
                super(builder);
            }

            @Override
            void onCancel(BaseFragmentActivity activity) {
                activity.hideBusyIndicator();
            }

            @Override
            void onApply(BaseFragmentActivity activity) {
                activity.openSession(stateId, index);
            }
        }

    }

    private static class CallableWorkUnitBuilder extends WorkUnitBuilder {
        private final Callable<BaseFragmentActivity> activityCallable;

        private CallableWorkUnitBuilder(Callable<BaseFragmentActivity> activity) {
            this.activityCallable = activity;
        }

        @Override
        public WorkUnitListener build() {
            return new ActivityWorkUnit.DefaultActivityWorkUnit(this);
        }
    }

    private static class PanelWorkUnitBuilder extends WorkUnitBuilder {
        private final EditingSessionPanel.LegacySessionPanel panel;

        private PanelWorkUnitBuilder(EditingSessionPanel.LegacySessionPanel panel) {
            this.panel = panel;
        }

        @Override
        public WorkUnitListener build() {
            // Unlike the activity units, this unit reads stateId and index from the builder when
            // it runs, so setter calls made after build() still take effect.
            return new WorkUnitListener() {
                @Override
                public void apply() {
                    // The busy session opened for this state and index is handed straight to the
                    // panel's task.
                    panel.startTask(panel.openBusySession(stateId, index));
                }

                @Override
                public void cancel() {
                    // Cancel does not use stateId or index.
                    panel.createTemplate();
                }
            };
        }
    }
}
