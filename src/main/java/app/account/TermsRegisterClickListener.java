/*
 * Close handler for the terms screen: restores the Register title and the up arrow that
 * TermsFragment turned off, then removes the terms fragment through that fragment's activity
 * field, which must therefore be set.
 */
package app.account;

import androidx.fragment.app.FragmentTransaction;

import com.teldanex.mysymptoms.MySymptomsActivity;

class TermsRegisterClickListener implements android.view.View.OnClickListener {
    final TermsFragment fragment;

    TermsRegisterClickListener(TermsFragment termsFragment) {
        this.fragment = termsFragment;
    }

    @Override
    public void onClick(android.view.View view) {
        ((androidx.appcompat.app.AppCompatActivity) this.fragment.getActivity()).getSupportActionBar().setTitle("Register");
        ((MySymptomsActivity) this.fragment.getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        FragmentTransaction transaction = this.fragment.activity.getSupportFragmentManager().beginTransaction();
        transaction.remove(this.fragment);
        transaction.commit();
    }
}
