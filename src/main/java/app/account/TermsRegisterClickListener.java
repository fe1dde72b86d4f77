package app.account;

import androidx.fragment.app.p0;

import com.teldanex.mysymptoms.MySymptomsActivity;

class TermsRegisterClickListener implements android.view.View.OnClickListener {
    final TermsFragment fragment;

    TermsRegisterClickListener(TermsFragment termsFragment) {
        this.fragment = termsFragment;
    }

    @Override
    public void onClick(android.view.View view) {
        ((androidx.appcompat.app.v) this.fragment.j()).k().a("Register");
        ((MySymptomsActivity) this.fragment.j()).k().d(true);
        p0 transaction = this.fragment.activity.g().a();
        transaction.c(this.fragment);
        transaction.a();
    }
}
