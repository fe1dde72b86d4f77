/*
 * Supplies the cursor of brand suggestions for typed text, filtered by name prefix and the device
 * locale's country, using the second row adapter's database.
 */
package app.diary.ui;

import android.database.Cursor;
import android.widget.FilterQueryProvider;

import com.teldanex.mysymptoms.MySymptomsApplication;

class BrandFilterQueryProvider implements FilterQueryProvider {
    final RowAdapter2 owner;

    BrandFilterQueryProvider(RowAdapter2 rowAdapter2) {
        this.owner = rowAdapter2;
    }

    @Override
    public Cursor runQuery(CharSequence input) {
        // A null input keeps the condition null, and that null is passed on unchanged to
        // queryBrands.
        String condition = null;
        if (input != null) {
            String brandTag = MySymptomsApplication.getInstance().getResources().getConfiguration().locale.getCountry();
            // Double quotes are doubled so the input stays inside the quoted pattern; typing Ben
            // gives name LIKE "Ben%" AND countrycode='GB' on a UK locale.
            condition = "name LIKE \"" + input.toString().replace("\"", "\"\"") + "%\" AND countrycode='" + brandTag + "'";
        }
        return owner.database.queryBrands(condition);
    }
}
