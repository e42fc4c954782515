package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.model.Category;
import app.model.FilterOption;
import app.model.UserSearchResult;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DbHelperTest {

	/** A fresh install lists provinces and their cities, and a city's region id reads as its path. */
	@Test
	public void shipsAreaTree() {
		AreaDao areas = new AreaDao(RuntimeEnvironment.getApplication());
		List<Category> provinces = areas.queryChildAreas(-1);
		assertEquals(34, provinces.size());
		Category guangdong = provinces.get(19);
		assertEquals("广东", guangdong.getCategoryName());
		Category guangzhou = areas.queryChildAreas(guangdong.getCategoryId()).get(0);
		assertEquals("广州", guangzhou.getCategoryName());
		assertEquals("广东广州", areas.getAreaPath(guangzhou.getCategoryId()));
	}

	/** Every option list is filled; trait and hobby ids are single bits, so masks select them. */
	@Test
	public void shipsOptionLists() {
		Context context = RuntimeEnvironment.getApplication();
		EnumDao options = new EnumDao(context);
		for (int type = EnumDao.ENUM_BLOOD; type <= EnumDao.ENUM_LIVING; type++) {
			assertTrue("type " + type, options.loadByType(type).size() > 0);
		}
		for (FilterOption hobby : options.loadByType(EnumDao.ENUM_HOBBY)) {
			assertEquals(hobby.getOptionId(), Integer.highestOneBit(hobby.getOptionId()));
		}
		assertEquals("未婚", options.getNameByIdAndType(1, EnumDao.ENUM_MARRIAGE));
	}

	/** Two accounts on the device each keep their copy of a meet: one account's update and refresh leave the other's alone. */
	@Test
	public void meetsKeepToTheirAccount() {
		Context context = RuntimeEnvironment.getApplication();
		String meet = "{'id':'7','dateline':'2026-01-01','state':0,'user':{'username':'u1'},'users':[]}";
		MeetDao mine = new MeetDao(context, "u1");
		MeetDao other = new MeetDao(context, "u2");
		mine.insertMeet(new UserSearchResult(meet));
		other.insertMeet(new UserSearchResult(meet));
		mine.updateMeet(new UserSearchResult(meet));
		mine.deleteByFlag(1);
		assertEquals(1, mine.loadMeets(0, 10, 0).size());
		assertEquals(1, other.loadMeets(0, 10, 1).size());
	}
}
