// Stand-in for the obfuscated HTTP client D0.t_2 (OkHttpClient) that WXEntryActivity calls;
// hands on to okhttp3 (com.squareup.okhttp3:okhttp). q(request) is newCall.
package D0;

import okhttp3.OkHttpClient;

public class t_2 {
	final OkHttpClient client = new OkHttpClient();

	public d_2 q(w_2 request) {
		return new d_2(client.newCall(request.request));
	}
}
