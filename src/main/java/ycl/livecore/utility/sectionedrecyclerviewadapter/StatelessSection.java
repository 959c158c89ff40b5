package ycl.livecore.utility.sectionedrecyclerviewadapter;

/**
 * A section whose items are always there: it is never loading nor failed.
 */
public abstract class StatelessSection extends Section {

    public StatelessSection(int itemResId) {
        super(null, null, itemResId, null, null);
    }

    @Override
    public void setState(State state) {
    }
}
