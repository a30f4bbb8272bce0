/*
 * Click listener that ignores the clicked view and calls ProductButton.openProduct with the
 * button, context and grid position it was given when built.
 */
package app.catalog.map;

import android.content.Context;
import android.view.View;

public final class ProductClickListener implements View.OnClickListener {
    public final ProductButton owner;
    public final Context context;
    public final GridPosition position;

    public ProductClickListener(ProductButton owner, Context context, GridPosition position) {
        this.owner = owner;
        this.context = context;
        this.position = position;
    }

    @Override public final void onClick(View v) {
        ProductButton.openProduct(this.owner, this.context, this.position);
    }
}
