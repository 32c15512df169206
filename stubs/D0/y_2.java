// Stand-in for D0.y_2 (okhttp3.Response): T() gives the body, whose M() reads it as a string
// (okhttp3.ResponseBody.string()).
package D0;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class y_2 {
	private final Response response;

	y_2(Response response) {
		this.response = response;
	}

	public Body T() {
		ResponseBody body = response.body();
		return body == null ? null : new Body(body);
	}

	public static class Body {
		private final ResponseBody body;

		Body(ResponseBody body) {
			this.body = body;
		}

		public String M() throws IOException {
			return body.string();
		}
	}
}
