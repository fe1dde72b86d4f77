/*
 * Click listener that empties the login fragment's username field, reading the package-visible
 * usernameField directly.
 */
package app.account;

import android.view.View;

class ClearUsernameClickListener implements android.view.View.OnClickListener {
    final LoginFragment fragment;

    ClearUsernameClickListener(LoginFragment loginFragment) {
        this.fragment = loginFragment;
    }

    @Override
    public void onClick(View view) {
        this.fragment.usernameField.setText("");
    }
}
