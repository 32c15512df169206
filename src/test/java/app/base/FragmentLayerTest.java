package app.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import y.d_2;
import y.i_2;
import y.m_2;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FragmentLayerTest {

	public static class Page extends BaseFragment {
		final List<Integer> results = new ArrayList<>();

		@Override
		public View f0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			TextView view = new TextView(o());
			view.setText(getArguments().getString("name"));
			return view;
		}

		@Override
		public void W(int requestCode, int resultCode, Intent data) {
			results.add(requestCode);
		}
	}

	public static class PagerActivity extends HostActivity {
		final List<Page> pages = new ArrayList<>();
		final List<Integer> selected = new ArrayList<>();
		ViewPager pager;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			pager = new ViewPager(this);
			setContentView(pager);
			for (String name : new String[]{"first", "second", "third"}) {
				Page page = new Page();
				Bundle args = new Bundle();
				args.putString("name", name);
				page.setArguments(args);
				pages.add(page);
			}
			pager.setAdapter(new m_2(y()) {
				@Override
				public int c() {
					return pages.size();
				}

				@Override
				public d_2 m(int position) {
					return pages.get(position);
				}
			});
			pager.b(new ViewPager.i_2() {
				@Override
				public void a(int position, float offset, int offsetPixels) {
				}

				@Override
				public void b(int state) {
				}

				@Override
				public void c(int position) {
					selected.add(position);
				}
			});
		}
	}

	@Test
	public void pagerShowsOnePageOfTheAdapterAndTellsTheListener() {
		PagerActivity activity = Robolectric.buildActivity(PagerActivity.class).setup().get();
		i_2 manager = activity.getSupportFragmentManager();
		assertEquals(2, manager.d().size());
		assertEquals(View.VISIBLE, activity.pages.get(0).getView().getVisibility());
		assertEquals(View.GONE, activity.pages.get(1).getView().getVisibility());

		activity.pager.setCurrentItem(2);
		assertEquals(List.of(2), activity.selected);
		assertEquals(3, manager.d().size());
		assertEquals(View.GONE, activity.pages.get(0).getView().getVisibility());
		assertEquals(View.VISIBLE, activity.pages.get(2).getView().getVisibility());
		assertEquals("third", ((TextView) activity.pages.get(2).getView()).getText().toString());

		Page page = activity.pages.get(2);
		assertSame(activity, page.getHostActivity());
		page.onActivityResult(7, 0, null);
		assertEquals(List.of(7), page.results);
	}
}
