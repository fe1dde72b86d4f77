/*
 * On click hands the symptom name fixed at construction to selectValue on the owner's callback.
 */
package app.diary.ui;

import android.view.View;

class SymptomAddClickListener implements View.OnClickListener {
    final RowAdapter2 owner;
    final String symptomName;

    SymptomAddClickListener(RowAdapter2 owner, String name) {
        this.owner = owner;
        this.symptomName = name;
    }

    @Override
    public void onClick(View v) {
        owner.callback.selectValue(symptomName);
    }
}
