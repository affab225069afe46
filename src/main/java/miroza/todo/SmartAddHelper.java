package miroza.todo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmartAddHelper {
	// pattern match strings
	private static String  TODAY = "\\^?[Tt]oday",
							TOMORROW = "\\^?[Tt]omorrow",
							YESTERDAY = "\\^?[Yy]esterday",
							MONDAY = "(\\^[Mm]on|\\^?[Mm]onday)",
							TUESDAY = "(\\^[Tt]ue|\\^?[Tt]uesday)",
							WEDNESDAY = "(\\^[Ww]ed|\\^?[Ww]ednesday)",
							THURSDAY = "(\\^[Tt]hu|\\^?[Tt]hursday)",
							FRIDAY = "(\\^[Ff]ri|\\^?[Ff]riday)",
							SATURDAY = "(\\^[Ss]at|\\^?[Ss]aturday)",
							SUNDAY = "(\\^[Ss]un|\\^?[Ss]unday)";
	
	/** Phrase contains no date pattern match **/
	public static int ERRORCODE = -2;
	
	public static int daysFromToday(String phrase) {
		/** Return the difference in days between today and the named day in the phrase.
			A named weekday always lies 1 to 7 days ahead. **/
		int due = ERRORCODE;

		// The phrase must be a whole word; String.matches anchors both ends, so "today!" or "on
		// today" do not match.
		if (phrase.matches(TODAY)){
			due = 0;
		} else if (phrase.matches(TOMORROW)){
			due = 1;
		} else if (phrase.matches(YESTERDAY)){
			due = -1;
		} else {
			// Date.getDay() counts 0 for Sunday to 6 for Saturday, the same numbering the weekday
			// checks below use.
			int iDue = -1, iToday = new Date().getDay();
			// Each empty branch assigns iDue and stops at the first weekday that matches. The
			// 3-letter forms need a leading "^", while full names take it optionally.
			if ((iDue = phrase.matches(SUNDAY) ? 0 : iDue) > -1);
			else if ((iDue = phrase.matches(MONDAY) ? 1 : iDue) > -1);
			else if ((iDue = phrase.matches(TUESDAY) ? 2 : iDue) > -1);
			else if ((iDue = phrase.matches(WEDNESDAY) ? 3 : iDue) > -1);
			else if ((iDue = phrase.matches(THURSDAY) ? 4 : iDue) > -1);
			else if ((iDue = phrase.matches(FRIDAY) ? 5 : iDue) > -1);
			else if ((iDue = phrase.matches(SATURDAY) ? 6 : iDue) > -1);
			else {
				return due;
			}
			// iDue now between 0 and 6
			if ((iDue - iToday) < 1) {
				due = iDue - iToday + 7;
			} else {
				due = iDue - iToday;
			}
		}
		
		return due;
	}
	
	
	public static Date getRelativeDueDate(int plusDays) {
		/** Return the date relative to today **/
		Date today = new Date();
		// The 1000L makes the product a long. Whole 24-hour steps are added, so the result keeps
		// the current time of day.
		Date then = new Date(today.getTime() + ( plusDays * 24 * 60 * 60 * 1000L));
		return then;
	}
    
	
	
	public static TaskDetails extractDateFromString(String task) {
		TaskDetails result;
		// getYear() counts from 1900, so 124 becomes "2024". This year is appended to the patterns
		// below that carry no year.
		String currentYear = String.valueOf(new Date().getYear() + 1900);
		
    	String format;
    	// search for date using patterns

    	
    	// yyyy-MM-dd
		Pattern dateYYYYMMDDtokenPattern = Pattern.compile(".*\\s(due\\s|on\\s|\\^)?([0-9][0-9][0-9][0-9])-(0?[1-9]|10|11|12)-([0-3]?[0-9]).*");
		// The order of the patterns matters. Patterns with a year run before those without, so "5
		// March 2024" is not read with a second year appended. A month name must end its word, so
		// "mar" does not match the start of "March", nor "dec" that of "decorations". Each
		// pattern needs whitespace before the date, so text that starts with a date matches none
		// of them.
		format = "yyyy-MM-dd";
    	
		result = SmartAddHelper.extractDateFromString(
				dateYYYYMMDDtokenPattern, 
				format, 
				task,
				"");
		if (result != null) return result;
    	
    	// dd MMMMM yyyy
		Pattern dateDdMMMMMyyyytokenPattern = Pattern.compile(".*\\s(due\\s|on\\s|\\^)?([1-3]?[0-9])\\s([Jj]anuary|[Ff]ebruary|[Mm]arch|[Aa]pril|[Mm]ay|[Jj]une|[Jj]uly|[Aa]ugust|[Ss]eptember|[Oo]ctober|[Nn]ovember|[Dd]ecember)\\s([0-9][0-9][0-9][0-9]).*");
		format = "dd MMMMM yyyy";
    	
		result = SmartAddHelper.extractDateFromString(
				dateDdMMMMMyyyytokenPattern, 
				format, 
				task,
				"");
		if (result != null) return result;
    	
		
    	
    	// dd MMM yyyy
		Pattern dateDdMMMyyyytokenPattern = Pattern.compile(".*\\s(due\\s|on\\s|\\^)?([1-3]?[0-9])\\s([Jj]an|[Ff]eb|[Mm]ar|[Aa]pr|[Mm]ay|[Jj]un|[Jj]ul|[Aa]ug|[Ss]ep|[Oo]ct|[Nn]ov|[Dd]ec)\\s([0-9][0-9][0-9][0-9]).*");
		format = "dd MMM yyyy";
    	
		result = SmartAddHelper.extractDateFromString(
				dateDdMMMyyyytokenPattern, 
				format, 
				task,
				"");
		if (result != null) return result;
    	
    	// dd MMMMM without year, current year is appended
		Pattern dateDdMMMMMtokenPattern = Pattern.compile(".*\\s(due\\s|on\\s|\\^)?([1-3]?[0-9])\\s([Jj]anuary|[Ff]ebruary|[Mm]arch|[Aa]pril|[Mm]ay|[Jj]une|[Jj]uly|[Aa]ugust|[Ss]eptember|[Oo]ctober|[Nn]ovember|[Dd]ecember)\\b.*");
		format = "dd MMMMM yyyy";
    	
		result = SmartAddHelper.extractDateFromString(
				dateDdMMMMMtokenPattern, 
				format, 
				task,
				currentYear);
		if (result != null) return result;
		
    	// dd MMM without year, current year is appended
		Pattern dateDdMMMtokenPattern = Pattern.compile(".*\\s(due\\s|on\\s|\\^)?([1-3]?[0-9])\\s([Jj]an|[Ff]eb|[Mm]ar|[Aa]pr|[Mm]ay|[Jj]un|[Jj]ul|[Aa]ug|[Ss]ep|[Oo]ct|[Nn]ov|[Dd]ec)\\b.*");
		format = "dd MMM yyyy";
    	
		result = SmartAddHelper.extractDateFromString(
				dateDdMMMtokenPattern, 
				format, 
				task,
				currentYear);
		if (result != null) return result;
		
		// No date found
		result = new TaskDetails();
		result.task = task;
		return result;
    }	
	
	/**
	 * Returns null if the pattern does not match or the captured text does not parse, so the
	 * caller can try the next pattern.
	 */
	private static TaskDetails extractDateFromString(Pattern regex, String format, String task, String adj) {
		TaskDetails result = new TaskDetails();
	
				
    	Matcher matcher = regex.matcher(task);
    	SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
    	
    	if (matcher.matches()) {
    		// Group 2 is the first date field, after the optional "due ", "on " or "^" in group 1.
    		// The last group ends the date.
    		int dateStartsOn = matcher.start(2);
    		int dateEndsOn = matcher.end(matcher.groupCount());
    		String startString = task.substring(dateStartsOn, dateEndsOn);
    		// With an empty adj this leaves a trailing space. SimpleDateFormat.parse stops at the
    		// end of the format and ignores the rest.
    		String sDate = new StringBuilder(startString).append(" ").append(adj).toString();
    		// Drops the one character just before the date, a space or "^". A preceding "on" is
    		// cut next, while "due" stays in the text.
    		String newTask = task.substring(0, dateStartsOn - 1);
    		if (newTask.endsWith(" on"))
    			newTask = newTask.substring(0, newTask.length() - 3);
    		// The remainder keeps its own leading space, which separates it from the text before
    		// the date.
    		String newTaskAppend = task.substring(dateEndsOn, task.length());
    		newTask = new StringBuilder(newTask).append(newTaskAppend).toString();
    		
    		Date date;
    		
    		try {
    			if (sDate.startsWith("^"))
    				date = formatter.parse(sDate.substring(1));
    			else
    				date = formatter.parse(sDate);
    	    } catch (ParseException e) {
    	        return null;
    	    }
	        result.task = newTask;
	        result.date = date;
    	} else {
    		result = null;
    	}

    	return result;
	}
	
	
	public static TaskDetails createSmartTask(String task, String prefixPriority, String prefixPriorityPattern,
			String prefixTaskGroup, String prefixContext, String prefixTag, String prefixDueDate, String prefixStar,
			Map<String, ?> cachedTaskGroups, Map<String, ?> cachedContexts, Map<String, String> cachedTags) {
		
		TaskDetails result;
		
		// A null or empty task gives details with every field null or false.
		if (task == null || task.length() == 0) {
			result  = new TaskDetails();
			return result;
		}

		// create matches for dates
		result = extractDateFromString(task);
	
		StringBuffer	sbTask = new StringBuffer();


		// Splitting on single whitespace characters gives empty pieces for runs of spaces. These
		// are appended back as extra spaces.
		String[] taskPieces = result.task.split("[\\s]");
		for (int x = 0; x < taskPieces.length; x++) {
			// The star word must match exactly. The other prefixes match on the first characters,
			// and the first branch that applies wins.
			if (prefixStar != null && taskPieces[x].equals(prefixStar)) {
				result.starred = true;
			} else if (prefixPriority!=null && taskPieces[x].startsWith(prefixPriority) && taskPieces[x].matches(prefixPriorityPattern)) {
				// Drops exactly one leading character, so the priority value assumes a
				// single-character prefix.
				result.priority = taskPieces[x].substring(1, taskPieces[x].length());
			} else if (prefixTaskGroup!=null && taskPieces[x].startsWith(prefixTaskGroup)) {
				setTaskDetailsTaskGroup(cachedTaskGroups, result, taskPieces, x);
			} else if (prefixContext!=null && taskPieces[x].startsWith(prefixContext)) {
				setTaskDetailsContext(cachedContexts, result, taskPieces, x);
			} else if (prefixTag!=null && taskPieces[x].startsWith(prefixTag)) {
				setTaskDetailsTags(cachedTags, result, taskPieces, x);
			} else if (prefixDueDate!=null && (result.date == null)) {
				int i;	
				// will contain # of days from today that the date this relates to
				if ((i = daysFromToday(taskPieces[x])) != ERRORCODE) {
					result.date = getRelativeDueDate(i);
					// Each kept piece was appended with a trailing space, so 3 characters remove
					// "on " and 4 remove "due ".
					if (x != 0 && taskPieces[x-1].equalsIgnoreCase("on")) {
						// Remove the "on" if it existed previously
						sbTask.setLength(sbTask.length() - 3);
					}
					if (x != 0 && taskPieces[x-1].equalsIgnoreCase("due")) {
						// Remove the "due" if it existed previously for cases such as "task due saturday"
						sbTask.setLength(sbTask.length() - 4);
					}
				} else {
					// No matching date, revert to appending to task
					sbTask.append(taskPieces[x]).append(" ");
				}			
			} else {
				sbTask.append(taskPieces[x]).append(" ");
			}
		}
		
		// remove trailing space(s) from Task
		while (sbTask.length() >0 && sbTask.charAt(sbTask.length()-1) == ' ') {
			sbTask.setLength(sbTask.length() - 1);
		}

		result.task = sbTask.toString();

		return result;
	}
	
	
	/**
	 * Add the tag named by the task piece (without its prefix) to the task details
	 * @param cachedTags known tags
	 * @param result task details to update
	 * @param taskPieces words of the task
	 * @param x index of the tag word
	 */
	protected static void setTaskDetailsTags(
			Map<String, String> cachedTags, TaskDetails result, String[] taskPieces,
			int x) {
		// Tags are not checked against cachedTags, and repeated tags are added again.
		String _tag = taskPieces[x].substring(1, taskPieces[x].length());
		if (result.tags == null) {
			result.tags = new ArrayList<String>();
		}
		result.tags.add(_tag);
	}
	
	/**
	 * Set the context if the named context is known
	 * @param cachedContexts known contexts mapped to their ids
	 * @param result task details to update
	 * @param taskPieces words of the task
	 * @param x index of the context word
	 */
	protected static void setTaskDetailsContext(
			Map<String, ?> cachedContexts, TaskDetails result, String[] taskPieces,
			int x) {
		String _context = taskPieces[x].substring(1, taskPieces[x].length());
		String context =_context.replace('_', ' ');
		// Both spellings are checked. If both are known, the underscored form, checked last, wins.
		if (cachedContexts.containsKey(context)){
			result.context = context;
			result.contextId = String.valueOf(cachedContexts.get(context));
        }			
		if (cachedContexts.containsKey(_context)){
			result.context = _context;								
			result.contextId = String.valueOf(cachedContexts.get(_context));
        }	
	}

	/**
	 * Set the task group if the named task group is known
	 * @param cachedTaskGroups known task groups mapped to their ids
	 * @param result task details to update
	 * @param taskPieces words of the task
	 * @param x index of the task group word
	 */
	protected static void setTaskDetailsTaskGroup(
			Map<String, ?> cachedTaskGroups, TaskDetails result, String[] taskPieces,
			int x) {
		String _group = taskPieces[x].substring(1, taskPieces[x].length());
		String group = _group.replace('_', ' ');
		// Here the form with spaces wins, unlike contexts.
		if (cachedTaskGroups.containsKey(group)){
			result.taskGroup = group;
			result.taskGroupId = String.valueOf(cachedTaskGroups.get(group));
        } else  if (cachedTaskGroups.containsKey(_group)){
			result.taskGroup = _group;								
			result.taskGroupId = String.valueOf(cachedTaskGroups.get(_group));
        }
	}
	

	public static class TaskDetails {
		public String task;
		public Date date;
		public String priority;
		public String context;
		public ArrayList<String> tags;
		public boolean starred =false;
		public String taskGroup;
		public String taskGroupId;
		public String contextId;
	}
}
