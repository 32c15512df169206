// Stand-in for D0.d_2 (okhttp3.Call): a(callback) enqueues the call; the callback runs on
// okhttp's worker thread, as okhttp runs it.
package D0;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class d_2 {
	private final Call call;

	d_2(Call call) {
		this.call = call;
	}

	public void a(final e_2 callback) {
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call c, IOException e) {
				callback.a(d_2.this, e);
			}

			@Override
			public void onResponse(Call c, Response response) throws IOException {
				try (Response r = response) {
					callback.b(d_2.this, new y_2(r));
				}
			}
		});
	}
}
