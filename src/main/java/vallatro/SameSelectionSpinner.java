package vallatro;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A Spinner that reports a selection to its listener also when the position already selected is
 * chosen again, so that choosing the same entry can act again.
 */
public class SameSelectionSpinner extends Spinner {

    public SameSelectionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSelection(int position) {
        // Before the first layout the selection is not shown yet, and the layout reports it.
        boolean sameSelected = position == getSelectedItemPosition() && getSelectedView() != null;
        super.setSelection(position);
        if (sameSelected && getOnItemSelectedListener() != null) {
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }
}
