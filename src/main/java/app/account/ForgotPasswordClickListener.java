/*
 * Click listener that passes the forgot-password button press to LoginFragment.resetPassword,
 * which checks the username and sends the request.
 */
package app.account;

import android.view.View;

class ForgotPasswordClickListener implements android.view.View.OnClickListener
{
	final LoginFragment fragment;

	ForgotPasswordClickListener(LoginFragment frag)
	{
		fragment = frag;
	}

	@Override
	public void onClick(View view)
	{
		fragment.resetPassword();
	}
}
