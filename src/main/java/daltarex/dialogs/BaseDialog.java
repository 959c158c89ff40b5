package daltarex.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

/**
 * A dialog without title that shows the layout of getLayoutId and lets the subclass set its views
 * up once it is shown.
 */
public abstract class BaseDialog extends Dialog {

    protected BaseDialog(Context context, boolean cancelable) {
        super(context);
        setCancelable(cancelable);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    protected abstract int getLayoutId();

    /**
     * Called with the dialog's view once it is set.
     */
    protected void setupViews(View dialog) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = LayoutInflater.from(getContext()).inflate(getLayoutId(), null, false);
        setContentView(view);
        setupViews(view);
    }
}
