/*
 * On click hands the stored symptom name to selectBrand on the owner's callback; the name is fixed
 * when the listener is made.
 */
package app.diary.ui;

import android.view.View;

class SymptomRemoveClickListener implements View.OnClickListener {
    final RowAdapter2 owner;
    final String symptomName;

    SymptomRemoveClickListener(RowAdapter2 owner, String name) {
        this.owner = owner;
        this.symptomName = name;
    }

    @Override
    public void onClick(View v) {
        owner.callback.selectBrand(symptomName);
    }
}
