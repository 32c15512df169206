package repackage;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RepackageRules {

	private List fromPackages = new ArrayList();
	private List toPackages = new ArrayList();
	private Matcher[] matchers;
	private String[] replacements;

	/*
	 *	Construct class instance -- rules are ';'-separated "from:to" pairs of
	 *	dotted package names, e.g. a.b:c.d;e.f:g.h
	 */
	public RepackageRules(String repackageFlag) {
		// The ':' position equals the length of the from path, so this bubble sort puts longer
		// from paths first, e.g. a.b.c:x before a.b:y. An entry without ':' sorts last and is
		// rejected below.
		boolean dirty;
		List repackageList = split(repackageFlag, ';');
		//	Sort all of the entries by the position of the ':' so that prefixes naturally
		//	come after longer, more specific matches
		do {
			dirty = false;
			for (int i = 1; i < repackageList.size(); i++) {
				//	Does the current pair of entries need to be swapped?
				String str1 = (String) repackageList.get(i - 1);
				String str2 = (String) repackageList.get(i);
				if (str1.indexOf(':') < str2.indexOf(':')) {
					//	Swap entries
					repackageList.set(i - 1, str2);
					repackageList.set(i, str1);
					dirty = true;
				}
			}
		} while (dirty);
		//	Check that the syntax is correct before we try to process any of them
		for (int i = 0; i < repackageList.size(); i++) {
			String str = (String) repackageList.get(i);
			int pos = str.indexOf(':');
			// Exactly one ':' is required; a.b:c:d and ab both throw.
			if ((pos >= 0) && (str.indexOf(':', pos + 1) < 0)) {
				String fromPath = str.substring(0, pos);
				String toPath = str.substring(pos + 1);
				//	Append to repackage list
				fromPackages.add(split(fromPath, '.'));
				toPackages.add(split(toPath, '.'));
				continue;
			}
			throw new RuntimeException("Illegal repackage specification: " + str);
		}
		//	Build matchers for both the dotted and the slashed form
		matchers = new Matcher[fromPackages.size() * 2];
		replacements = new String[fromPackages.size() * 2];
		// Slots 0 to n-1 hold the dotted forms and n to 2n-1 the slashed forms of the same rules.
		buildPatterns('.', 0);
		buildPatterns('/', fromPackages.size());
	}

	/**
	 * Empty pieces between delimiters are kept but a trailing empty one is dropped: a..b gives [a,
	 * , b], a. gives [a], and the empty string gives [].
	 */
	static public ArrayList split(String str, char delimiter) {
		ArrayList list = new ArrayList();
		int pos;
		//  Loop until we've parsed the entire string
		while (true) {
			//  Find the next delimiter
			pos = str.indexOf(delimiter);
			if (pos < 0) {
				if (str.length() > 0) {
					//  No separator up-ahead, grab the last element
					list.add(str);
				}
				break;
			} else {
				//  Extract the sub-string
				list.add(str.substring(0, pos));
				str = str.substring(pos + 1);
			}
		}
		return list;
	}

	void buildPatterns(char separator, int offset) {
		for (int i = 0; i < fromPackages.size(); i++) {
			//	Get from and to paths
			List fromList = (List) fromPackages.get(i);
			List toList = (List) toPackages.get(i);
			String pattern = "";
			for (int k = 0; k < fromList.size(); k++) {
				if (k > 0) {
					// The separator is escaped so '.' matches only a literal dot.
					pattern += "\\" + separator;
				}
				pattern += fromList.get(k);
			}
			//	Save destination package
			String replacement = "";
			for (int k = 0; k < toList.size(); k++) {
				if (k > 0) {
					replacement += separator;
				}
				replacement += toList.get(k);
			}
			//	Append entry
			matchers[i + offset] = Pattern.compile(pattern).matcher("");
			replacements[i + offset] = replacement;
		}
	}
	
	/**
	 * Rules apply in order, each to the result of the previous one. The same buffer comes back
	 * when nothing matches, otherwise a new one.
	 */
	public StringBuffer rewrite(StringBuffer str) {
		StringBuffer scratchPad = null;
		//	Perform substitution on the string
		for (int i = 0; i < matchers.length; i++) {
			Matcher matcher = matchers[i];
			matcher.reset(str);
			//	Does the pattern match?
			while (matcher.find()) {
				//	Perform substitution
				if (scratchPad == null) {
					scratchPad = new StringBuffer();
				}
				matcher.appendReplacement(scratchPad, replacements[i]);
			}
			// appendTail runs only after a match, copying the text after the last one.
			if (scratchPad != null) {
				matcher.appendTail(scratchPad);
				str = scratchPad;
				scratchPad = null;
			}
		}
		return str;
	}
}
