// Stand-in for D0.e_2 (okhttp3.Callback): a is onFailure, b is onResponse.
package D0;

import java.io.IOException;

public interface e_2 {
	void a(d_2 call, IOException e);

	void b(d_2 call, y_2 response) throws IOException;
}
