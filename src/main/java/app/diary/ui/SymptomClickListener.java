/*
 * Click listener that passes the symptom name given at construction to selectBrand on the second
 * row adapter's callback.
 */
package app.diary.ui;

import android.view.View;

class SymptomClickListener implements android.view.View.OnClickListener {
    final RowAdapter2 owner;
    final String value;

    SymptomClickListener(RowAdapter2 rowAdapter2, String symptomName) {
        this.owner = rowAdapter2;
        this.value = symptomName;
    }

    @Override
    public void onClick(View view) {
        owner.callback.selectBrand(value);
    }
}
