/*
 * Collects hint sentences resolved from Android string and plural resources, keeping the order in
 * which they are added. The sentences are handed out by iterating over the object. Resources are
 * taken once from the context given to the constructor, and every add method resolves its text
 * immediately.
 */
package calc.presenter.hint;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class HintMessages implements Iterable<String> {

    /**
     * Resolved in the constructor, so the context is not kept.
     */
    private final Resources resources;
    private final List<String> messages = new ArrayList<>();

    public HintMessages(Context context) {
        this.resources = context.getResources();
    }

    public void addText(int textRes) {
        messages.add(text(textRes));
    }

    public void addFormatted(int formatRes, Object... formatArgs) {
        messages.add(format(formatRes, formatArgs));
    }

    public void addQuantity(int quantity, int quantityTextRes) {
        messages.add(quantityText(quantityTextRes, quantity));
    }

    /**
     * The quantity only chooses the plural form; the displayed numbers come from args, so the two
     * can differ.
     */
    public void addQuantityFormatted(int quantity, int quantityFormatRes, Object... args) {
        messages.add(quantityFormat(quantityFormatRes, quantity, args));
    }

    private String text(int textRes) {
        return resources.getString(textRes);
    }

    private String format(int formatRes, Object... formatArgs) {
        return resources.getString(formatRes, formatArgs);
    }

    private String quantityText(int quantityTextRes, int quantity) {
        // Picks the plural form for quantity with no format arguments applied.
        return resources.getQuantityString(quantityTextRes, quantity);
    }

    private String quantityFormat(int quantityFormatRes, int quantity, Object... formatArgs) {
        // Android selects the plural form from quantity and then formats that form with
        // formatArgs.
        return resources.getQuantityString(quantityFormatRes, quantity, formatArgs);
    }

    @Override
    public Iterator<String> iterator() {
        return messages.iterator();
    }

    public boolean isEmpty() {
        return messages.isEmpty();
    }
}
