/*
 * Part of the stand-in replacement of the LMS server for this project (not the real server).
 * The contents of data.json, bound by Jackson: public fields named like the file's keys.
 * Lists grow at run time (new users, enrolments, created activities); nothing is written back.
 */
package lmsstub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class StubData {
	public String license = "";
	public List<User> users = new ArrayList<>();
	public List<Course> courses = new ArrayList<>();
	public List<String> counties = new ArrayList<>();
	/** County name to its districts. */
	public Map<String, List<String>> districts = new LinkedHashMap<>();
	public List<String> schools = new ArrayList<>();
	/** App name (the app_version "app" parameter) to {version, update_address, msg, is_forced_close}. */
	public Map<String, Map<String, String>> app_versions = new LinkedHashMap<>();
	/** Option texts given to an activity created by the app, by activity type. */
	public Map<String, List<String>> new_activity_options = new LinkedHashMap<>();

	static final class User {
		public String id;
		public String username;
		public String password;
		public String fullname = "";
		public String role = "student";
		public String permission = "student";
		public String profile = "0";
		/** Personal-setting values (lastname, firstname, gender, birth, class, ...). */
		public Map<String, String> personal = new LinkedHashMap<>();
	}

	static final class Course {
		public String course_id;
		public String course_name;
		public long seq_id;
		/** When set, the course is joined with this pass id (ID_Type 1) and not by its course id. */
		public String pass_id;
		public boolean published = true;
		/** Joining puts the user on the pending list ("wait") instead of enrolling. */
		public boolean approval;
		/** A cache box's URL, handed out with the course's chapter list; "" means the master server. */
		public String longpoll_url = "";
		public List<String> teachers = new ArrayList<>();
		public List<String> students = new ArrayList<>();
		public List<String> pending = new ArrayList<>();
		public List<Chapter> chapters = new ArrayList<>();
	}

	static final class Chapter {
		public String course_chapter_id;
		public String course_name;
		public String course_date = "";
		public boolean is_public;
		public List<Classroom> classrooms = new ArrayList<>();
	}

	/** A material; its id is also the long-poll channel id. */
	static final class Classroom {
		public String classroom_id;
		public String material_name;
		public boolean is_public;
		public long lastmodify;
		public List<Page> pages = new ArrayList<>();
		public List<Activity> activities = new ArrayList<>();
	}

	/** A slide; page_id is its 1-based position. Image names are files in files/ (or URLs). */
	static final class Page {
		public String image;
		public String thumb;
		/** An activity of the same classroom shown on this page. */
		public String activity_id;
		public List<Hotspot> hotspot_list = new ArrayList<>();
	}

	static final class Hotspot {
		public int point_left;
		public int point_top;
		public int point_right;
		public int point_bottom;
		public String target_url;
	}

	static final class Activity {
		public String activity_id;
		public String activity_name;
		public String type;
		public String subject = "";
		public String image;
		public String bg;
		public int countdown_sec;
		public long lastmodify;
		public List<Option> option_list = new ArrayList<>();
	}

	static final class Option {
		public String option_id;
		public String option_value;
		public boolean option_isanswer;
	}
}
