/*
 * Register button handler for the upgrade notice: reports to the main activity that the message
 * closed, passing false where the skip path passes true, along with the fragment's account.
 */
package app.account;

class LegacyRegisterClickListener implements android.view.View.OnClickListener {
    final LegacyUpgradeFragment fragment;

    LegacyRegisterClickListener(LegacyUpgradeFragment legacyUpgradeFragment) {
        this.fragment = legacyUpgradeFragment;
    }

    @Override
    public void onClick(android.view.View view) {
        this.fragment.mainActivity.onUserMessageClosed(false, this.fragment.account);
    }
}
