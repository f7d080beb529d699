/*
 * Shows the mine tab from what ACache holds. onResume reads the login flag each time the screen
 * comes back, so after Login finishes and this screen resumes, the nickname and avatar appear and
 * the login entry hides.
 */
package com.oblania.app.homewall.My;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.oblania.app.Login;
import com.oblania.app.R;
import com.oblania.app.tools.ACache;

/** The mine tab: the logged-in user's nickname and avatar, or an entry that opens Login. */
public class MyInfoActivity extends Activity {
	private ACache mcache;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_my_info);
		mcache = ACache.get(this);
		findViewById(R.id.login_entry).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MyInfoActivity.this, Login.class));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only the exact string "yes" counts as logged in; a missing key reads as null and so as
		// logged out.
		boolean login = "yes".equals(mcache.getAsString("user_islogin"));
		ImageView avatar = findViewById(R.id.avatar);
		TextView nickname = findViewById(R.id.nickname);
		// Logged out, the nickname is blanked, so a user who has logged out leaves no name behind.
		nickname.setText(login ? mcache.getAsString("user_nickname") : "");
		findViewById(R.id.login_entry).setVisibility(login ? View.GONE : View.VISIBLE);
		if (login) {
			// Glide loads the cached avatar address into the view asynchronously.
			Glide.with(this).load(mcache.getAsString("user_avatar")).into(avatar);
		}
	}
}
