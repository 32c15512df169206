// Stand-in for D0.w_2 (okhttp3.Request) and its builder b_2: k(url) sets the URL, f() builds.
package D0;

import okhttp3.Request;

public class w_2 {
	final Request request;

	w_2(Request request) {
		this.request = request;
	}

	public static class b_2 {
		private final Request.Builder builder = new Request.Builder();

		public b_2 k(String url) {
			builder.url(url);
			return this;
		}

		public w_2 f() {
			return new w_2(builder.build());
		}
	}
}
