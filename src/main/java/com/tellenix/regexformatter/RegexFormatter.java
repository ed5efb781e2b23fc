package com.tellenix.regexformatter;

import android.text.InputType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Formats user input toward a pattern by splitting the pattern into literal text and parenthesized
 * groups, then fitting the input's characters into them with the fewest bad characters.
 */
public class RegexFormatter {
	/*
	 * Attributes
	 */
	private String pattern;
	private Pattern regex;
	public List<PatternComponent> components;
	
	/*
	 * Constructor
	 */
	public RegexFormatter(String regexStr) {
		regex = Pattern.compile(regexStr);
		setRegex(regex);
	}
	
	public RegexFormatter(Pattern regex) {
		this.regex = regex;
		setRegex(this.regex);
	}
	
	public void setRegex(Pattern regex) {
		/*
		 * Standardizing the pattern string.
		 */
		this.regex = regex;
		pattern = regex.pattern();
		// Backslashes outside a bracketed class are removed before parsing, so an escaped "\-"
		// becomes a plain "-". Inside a class they stay, so "[\d]" still means a digit.
		pattern = pattern.replaceAll("\\\\(?![^\\[]*\\])", "");
		/*
		 * Parsing the pattern into a list of pattern components.
		 */
		components = parsePatternComponents(pattern);
	}
	
	/*
	 * Parsing a pattern string into components.
	 */
	
	static final Pattern parenRegex = Pattern.compile("(?<!\\\\)\\(([^)(]*)(?<!\\\\)\\)");
	static final Pattern characterClassRegex = Pattern.compile("(\\[.+\\])");
	/**
	 * Matches "{3}" (range 3..3), "{2,4}" (range 2..4) and "{2,}" (2 or more).
	 */
	static final Pattern iterationNumRegex = Pattern.compile("\\{((\\d+)?(?:,(\\d+)?)?)\\}");
	/**
	 * A '+' or '*' counts only when it directly follows a closing ']'.
	 */
	static final Pattern starOrPlusRegex = Pattern.compile("\\]([\\+\\*])");
	
	/**
	 * Groups are "(...)" spans containing no other parentheses. Components cover the pattern in
	 * order, with bounds taken from the backslash-stripped string.
	 */
	private List<PatternComponent> parsePatternComponents(String pattern) {
		
		List<PatternComponent> comps = new ArrayList<PatternComponent>();
		Matcher matcher = parenRegex.matcher(pattern);

		int indexUpToLast = 0;
		while(matcher.find()) {
			
			int start = matcher.start(0);
			int end = matcher.end(0);
			
			/*
			 * If there is any literal text before the current group, add it as a separate pattern component.
			 */
			if (start > indexUpToLast) {
				PatternComponent plainComp = new PatternComponent();
				plainComp.literalText = pattern.substring(indexUpToLast, start);
				plainComp.bounds = new TextBounds(indexUpToLast, start);
				comps.add(plainComp);
			}
			
			/*
			 * Get the group's character class.
			 */
			String groupText = matcher.group(0);
			String charClass = parseGroupCharacterClass(groupText);
			/*
			 * Get the iteration range for the group (min and max number of characters).
			 */
			IterationRange iter = parseGroupIterationRange(groupText);
			
			/*
			 * Make a new FormattingGroup with the charClass and iter, and add it as a pattern component.
			 */
			PatternComponent comp = new PatternComponent();
			comp.group = new FormattingGroup(charClass, iter);
			comp.bounds = new TextBounds(start,end);
			comps.add(comp);
			
			indexUpToLast = end;
		}
		
		/*
		 * Pick up any remaining literal text.
		 */
		if (indexUpToLast < pattern.length()) {
			PatternComponent plainComp = new PatternComponent();
			plainComp.literalText = pattern.substring(indexUpToLast);
			plainComp.bounds = new TextBounds(indexUpToLast, pattern.length());
			comps.add(plainComp);
		}
		
		return comps;
	}
	
	/**
	 * Returns the bracketed character class of the group text, from the first '[' to the last ']',
	 * or "." if the group has none.
	 */
	private String parseGroupCharacterClass(String groupText) {
		Matcher m = characterClassRegex.matcher(groupText);
		if (m.find()) {
			return m.group();
		}
		else {
			return ".";
		}
	}
		
	/**
	 * An explicit count wins over '+' or '*'; with neither, the group takes exactly one character.
	 * Integer.MAX_VALUE stands for unbounded.
	 */
	private IterationRange parseGroupIterationRange(String groupText) {
		IterationRange itrange;
		Matcher mNum = iterationNumRegex.matcher(groupText);
		if (mNum.find()) {
			if (mNum.group(1).indexOf(',') == -1) {
				itrange = new IterationRange(Integer.parseInt(mNum.group(1)), Integer.parseInt(mNum.group(1)));		
			}
			else {
				itrange = new IterationRange(Integer.parseInt(mNum.group(2)), mNum.start(3) == -1 ? Integer.MAX_VALUE : Integer.parseInt(mNum.group(3)));
			}
		}
		else {
			Matcher mStarOrPlus = starOrPlusRegex.matcher(groupText);
			if (mStarOrPlus.find()) {
				if (mStarOrPlus.group(1).equals("+")) {
					itrange = new IterationRange(1, Integer.MAX_VALUE);
				}
				else {
					itrange = new IterationRange(0, Integer.MAX_VALUE);
				}
			}
			else {
				itrange = new IterationRange(1, 1);
			}
		}
		return itrange;
	}
	
	/*
	 * Data structures for parsed pattern data:
	 */
	
	public static class IterationRange {
		public int min;
		public int max;

		public IterationRange(int min, int max) {
			this.min = min;
			this.max = max;
		}

	}

	public static class PatternComponent {
		public FormattingGroup group;
		public String literalText;
		public TextBounds bounds;
	}
	
	public static class FormattingGroup {
		public String characters;
		public IterationRange iter;
		private Pattern charsRegex;

		public FormattingGroup(String characters, IterationRange iter) {
			this.characters = characters;
			// test() matches one input character against the whole class; without a class the
			// group is ".", which accepts any character.
			charsRegex = Pattern.compile("("+characters+")");
			this.iter = iter;
		}
		
		public boolean test(String c) {
			Matcher m = charsRegex.matcher(c);
			return m.matches();
		}
	}
	
	public static class TextBounds {
		public int start;
		public int end;
		
		public TextBounds(int start, int end) {
			this.start = start;
			this.end = end;
		}
		
		public int length() {
			return end-start;
		}
	}
	
	public static class AssignResult {
		List<Integer> badChars;
		List<AssignedGroup> assignedGroups;
		public AssignResult(List<Integer> badChars, List<AssignedGroup> assignedGroups) {
			this.badChars = badChars;
			this.assignedGroups = assignedGroups;
		}
		/**
		 * Each bad character equal to a character of a literal inserted without consuming input
		 * (zero-length range) cancels one point of badness. Each literal character cancels only
		 * once.
		 */
		public int getBadness(String origStr) {
			int badness = this.badChars.size();
			/* The number of bad chars counts those that aren't contained by any of the literal text in the pattern.  Use those up to decrement the badness. */
			StringBuilder sb = new StringBuilder();
			for (AssignedGroup ag : assignedGroups) {
				if (ag.type == AssignedGroup.Type.LITERAL && ag.range.length() == 0) {
					sb.append(ag.val);
				}
			}
			for (int i: badChars) {
				String c = origStr.substring(i, i+1);
				int ix = sb.indexOf(c);
				if (ix != -1) {
					sb.replace(ix, ix+1, "");
					badness--;
				}
			}
			return badness;
		}
	}
	
	/**
	 * Main function that formats a given user entry.
	 */
	public RegexFormatResult format(String userEntry, int selInd) {
		List<AssignedGroup> assignments = assignGroups(userEntry);

		/*
		 * Get formatted string and new selection index
		 * that accounts for the addition/subtraction of characters to the formatted string.
		 */
		StringBuilder finalVal = new StringBuilder();
		int newSelInd = selInd;
		// Only assignments ending at or before the cursor shift it. With "(\d{3})-(\d{4})", input
		// "5551234" and cursor 4, the inserted "-" (range 3..3, +1) moves it to 5, just after
		// "555-1".
		for (AssignedGroup a : assignments) {
			int deltaChar = a.val.length() - a.range.length();
			if (a.range.end <= selInd) {
				newSelInd += deltaChar;
			}
			finalVal.append(a.val);
		}
		if (newSelInd > finalVal.length()) {
			newSelInd = finalVal.length();
		}

		// The result is always marked valid and carries no literal list.
		return new RegexFormatResult(finalVal.toString(), null, newSelInd, true);
	}
	
	private List<AssignedGroup> assignGroups(String originalString) {
		/*
		 * Call the recursive function that does all the work.
		 */
		AssignResult res = assignGroups(originalString, 0, new ArrayList<AssignedGroup>(), 0, "", 0, new ArrayList<Integer>());
		/*
		 * Clean up and return the final set of assignments.
		 */
		for (int i=res.assignedGroups.size()-1; i >= 0; i--) {
			// Entries after the last group are dropped, so the text ends with the last group's
			// characters. If there is no group at all, the result is empty.
			if (res.assignedGroups.get(i).type != AssignedGroup.Type.GROUP) {
				res.assignedGroups.remove(i);
			}
			else {
				break;
			}
		}
		return res.assignedGroups;
	}

	public static class AssignedGroup {
		enum Type {LITERAL, GROUP, TRAILINGBADCHARS};
		Type type;
		String val;
		TextBounds range;
		
		public AssignedGroup(Type type, String val, TextBounds range) {
			this.type = type;
			this.val = val;
			this.range = range;
		}
		
		/**
		 * Build an AssignedGroup for either a group or literal PatternComponent
		 */
		public static AssignedGroup build(String userString, TextBounds range, PatternComponent comp) {
			if (comp.literalText != null) {
				return new AssignedGroup(Type.LITERAL, comp.literalText, range);
			}
			else {
				return new AssignedGroup(Type.GROUP, userString, range);
			}
		}
	}
	
	/**
	 * Results of formatting, including new selection index and list of literal characters.
	 */
	public static class RegexFormatResult {
		public String result;
		List<Boolean> literals;  // currently unused
		public int selectionIndex;
		public boolean valid;
		
		public RegexFormatResult(String result, List<Boolean> literals, int selectionIndex, boolean valid) {
			this.result = result;
			this.literals = literals;
			this.selectionIndex = selectionIndex;
			this.valid = valid;
		}
	}
	
	/**
	 * Recursively places the user's string into the pattern's groups and literals,
	 * returning the assignment with the fewest bad characters.
	 */
	private AssignResult assignGroups(final String originalString, final int nextCharToAssign, final List<AssignedGroup> prevAssignments, final int startOfCurrentAssignment, final String valOfCurrentAssignment, final int currentComponentIx, final List<Integer> badChars) {
		
		/*
		 * Base cases
		 */
		// User string is finished - close off the current assignment, if any.
		if (nextCharToAssign >= originalString.length()) {
			// prevAssignments and badChars are shared by sibling branches and only read. Every
			// branch copies them before adding, so no branch sees another's entries.
			List<AssignedGroup> nextAssign = new ArrayList<AssignedGroup>(prevAssignments);
			if (valOfCurrentAssignment.length() > 0) {
				nextAssign.add(AssignedGroup.build(valOfCurrentAssignment, new TextBounds(startOfCurrentAssignment, originalString.length()), components.get(currentComponentIx)));
			}
			return new AssignResult(badChars, nextAssign);	
		}
		
		final String cs = originalString.substring(nextCharToAssign, nextCharToAssign + 1);
		
		// Pattern is finished - finish off with trailing bad characters
		if (currentComponentIx >= components.size()) {
			// Once the pattern is used up, every remaining character is bad.
			final List<Integer> nextBadChars = new ArrayList<Integer>(badChars);
			final List<AssignedGroup> nextPrevAssignments = new ArrayList<AssignedGroup>(prevAssignments);
			for (int i = nextCharToAssign; i < originalString.length(); i++) {
				nextBadChars.add(i);
			}
			nextPrevAssignments.add(new AssignedGroup(AssignedGroup.Type.TRAILINGBADCHARS, "", new TextBounds(nextCharToAssign, originalString.length())));
			return new AssignResult(nextBadChars, nextPrevAssignments);	
		}
		
		/*
		 * Recursion cases
		 */
		// 1. Choice of: 
		//	a. continuing with input values, thus adding to the current assignment; OR
		// 	b. assigning Bad character; OR
		//  c. moving on to the next pattern component.
		
		final PatternComponent currentComponent = components.get(currentComponentIx);
		/*
		 * Representation of 1c.
		 */
		final Callable<AssignResult> moveToNextComponent = new Callable<AssignResult>() {

			@Override
			public AssignResult call() throws Exception {
				/*
				 * Add new group and recurse with the next component.
				 */
				final List<AssignedGroup> nextPrevAssignments = new ArrayList<AssignedGroup>(prevAssignments);
				nextPrevAssignments.add(AssignedGroup.build(valOfCurrentAssignment, new TextBounds(startOfCurrentAssignment, nextCharToAssign), currentComponent));
				
				return assignGroups(originalString, nextCharToAssign, nextPrevAssignments, nextCharToAssign, "", currentComponentIx+1, badChars);
			}
		};
		
		/*
		 * 1a is only tried when the character fits the literal or the group.
		 */
		boolean skippingBadChar = false;
		// Once the character fits the current component, the bad-character branch (1b) is never
		// tried.
		AssignResult bestResult = null;
		if (currentComponent.literalText != null) {
			AssignResult ar = null;
			// Literals match one input character at a time as a growing prefix. Leaving with an
			// empty value inserts the whole literal with a zero-length range.
			if (currentComponent.literalText.startsWith(valOfCurrentAssignment + cs)) {
				skippingBadChar = true;
				ar = tryRecur(originalString, null, new Callable<AssignResult>() {
					@Override
					public AssignResult call() throws Exception {
						return assignGroups(originalString, nextCharToAssign+1, prevAssignments, startOfCurrentAssignment, valOfCurrentAssignment + cs, currentComponentIx, badChars);
					}
				});
			}
			// Leaving a literal is always tried, so a literal can be inserted without any matching
			// input.
			bestResult = tryRecur(originalString, ar, moveToNextComponent);
		}
		else {
			int IterMinAllowed = currentComponent.group.iter.min;
			int IterMaxAllowed = currentComponent.group.iter.max;
			int iterAlreadyDone = valOfCurrentAssignment.length();
			// A group can only be left after its minimum count, and can only take characters below
			// its maximum.
			if (iterAlreadyDone >= IterMinAllowed) {
				bestResult = tryRecur(originalString, null, moveToNextComponent);
			}
			if (iterAlreadyDone < IterMaxAllowed && currentComponent.group.test(cs)) {
				skippingBadChar = true;
				/*
				 * Represenation of 1a, deferred until now because it is only valid if cs is a valid character for the group.
				 */
				bestResult = tryRecur(originalString, bestResult, new Callable<AssignResult>() {
					@Override
					public AssignResult call() throws Exception {
						return assignGroups(originalString, nextCharToAssign+1, prevAssignments, startOfCurrentAssignment, valOfCurrentAssignment + cs, currentComponentIx, badChars);
					}
				});
			}
		}
		/*
		 * Representation of 1b.
		 */
		return skippingBadChar ? bestResult : tryRecur(originalString, bestResult, new Callable<AssignResult>() {
			@Override
			public AssignResult call() throws Exception {
				final List<Integer> nextBadChars = new ArrayList<Integer>(badChars);
				nextBadChars.add(nextCharToAssign);
				
				return assignGroups(originalString, nextCharToAssign+1, prevAssignments, startOfCurrentAssignment, valOfCurrentAssignment, currentComponentIx, nextBadChars);
			}
		});
	}

	/**
	 * A new result replaces the previous one only with strictly lower badness, so earlier branches
	 * win ties. A previous badness of 0 skips the call entirely. Checked exceptions come back
	 * wrapped in RuntimeException.
	 */
	private AssignResult tryRecur(String originalString, final AssignResult previousResult, Callable<AssignResult> callResult) {
		try {
			if (previousResult == null) {
				return callResult.call();
			}
			int preResultBadness = previousResult.getBadness(originalString);
			
			if (preResultBadness == 0) {
				return previousResult;
			}
			
			AssignResult thisAssignResult = callResult.call();
			int thisAssignBadness = thisAssignResult.getBadness(originalString);
			
			if (thisAssignBadness < preResultBadness) {
				return thisAssignResult;
			}
			return previousResult;
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public Pattern getRegex() {
		return regex;
	}
	
	/**
	 *  Input type for fields using this formatter; always plain text.
	 */
	public int getInputType() {
		return InputType.TYPE_CLASS_TEXT;
	}
}
