/*
 * Builds a filter for names starting with the typed text in the device locale's country and
 * returns the owner's queryBrands cursor for it.
 */
package app.diary.ui;

import android.database.Cursor;
import android.widget.FilterQueryProvider;

import com.teldanex.mysymptoms.MySymptomsApplication;

class SymptomFilterProvider implements FilterQueryProvider {
    final RowAdapter owner;

    SymptomFilterProvider(RowAdapter owner) { this.owner = owner; }

    @Override
    public Cursor runQuery(CharSequence constraint) {

        String w = null;

        // A null constraint leaves the filter null. Typing ab"c with locale country GB gives name
        // LIKE "ab""c%" AND countrycode='GB'.
        if (constraint != null) {
            String country = MySymptomsApplication.getInstance().getResources().
                    getConfiguration().locale.getCountry();

            // double any quote so the typed text stays inside the literal
            w = "name LIKE \""
                    + constraint.toString().replace("\"", "\"\"")
                    + "%\" AND countrycode='"
                    + country
                    + "'";
        }
        return owner.formatter.queryBrands(w);
    }
}
