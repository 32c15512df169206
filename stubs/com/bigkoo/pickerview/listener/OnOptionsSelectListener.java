// Stand-in for an obfuscated options-picker library's selection listener (H.c_2): told the picked
// option's index (and the second and third column's, always 0 here) and the view, which is null.
package H;

import android.view.View;

public interface c_2 {
	void a(int option1, int option2, int option3, View view);
}
