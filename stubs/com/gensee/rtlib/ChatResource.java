// Stand-in for the Gensee SDK's ChatResource (the SDK is served by no registry).
package com.gensee.rtlib;

import android.content.Context;

public class ChatResource {

	/** Chat emoticons play no part in downloading recordings, so this does nothing. */
	public static void initChatResource(Context context) {
	}
}
