/*
 * Static helpers that build a YesNoDialog or NoteDialog, fill in the title, header, note lines,
 * icon and button labels, and then call createPanel and setVisible in that order. The short
 * overloads wrap a single message into a one-element list and pass fixed defaults down to the
 * longest overload of their family. The static showIcons flag is shared by every dialog built
 * here. awtNoteError goes around these dialogs and uses a plain AWT one.
 */
package com.valbeza.ui;

import com.valbeza.ui.awt.ErrorDialog;

import java.util.List;
import java.util.Vector;

public class UserNotices {

	private static final String InfoIcon = "info-valbeza.png";

	private static final String QuestionIcon = "question-valbeza.png";

	private static final String ErrorIcon = "error-valbeza.png";

	/**
	 * When false, the dialogs show no icons.
	 */
	private static boolean showIcons = true;

	/**
	 * The flag is static, so the change applies to every dialog created afterwards by any caller.
	 */
	public static void setShowIcons(boolean show) {
		showIcons = show;
	}

	/**
	 * No note lines are shown, and the yes label becomes the default button through the overloads
	 * below.
	 */
	public static boolean ask(String title, String header,
			String yes, String no) {
		return ask(title, header, null, yes, no);
	}

	public static boolean ask(String title, String header, List note,
			String yes, String no) {
		return ask(title, header, note, yes, no, yes);
	}

	public static boolean ask(String title, String header, List note,
			String yes, String no, String defaultButton) {
		YesNoDialog dialog = new YesNoDialog();
		dialog.setTitle(title);
		dialog.setHeader(header);
		dialog.setNote(note);
		dialog.setIconName(showIcons ? QuestionIcon : null);
		dialog.setYesLabel(yes);
		dialog.setNoLabel(no);
		// defaultButton must be non-null, or equals throws NullPointerException. When it matches
		// the no label, No becomes the default even if yes has the same text, so ask(t, h, null,
		// "OK", "OK", "OK") defaults to No.
		if (defaultButton.equals(no)) {
			dialog.setNoToDefault();
		} else {
			dialog.setYesToDefault();
		}
		dialog.createPanel();
		dialog.setVisible(true);
		// The dialog's answer starts as yes, so true is returned unless the No button recorded
		// false.
		return dialog.yes();
	}

	public static void note(String message) {
		List note = new Vector();
		note.add(message);
		// The list holds exactly one line, and the button reads OK.
		note(note, "OK");
	}

	public static void note(String message, String okLabel) {
		List note = new Vector();
		note.add(message);
		note(note, okLabel);
	}

	public static void note(List note, String okLabel) {
		note(null, note, okLabel);
	}

	public static void note(String header, List note, String okLabel) {
		// Info notes reached through the shorter overloads get an empty title. Those from
		// note(String) or note(List, String) also get a null header.
		note("", header, note, okLabel);
	}

	public static void note(String title, String header, List note, String okLabel) {
		NoteDialog dialog = new NoteDialog();
		dialog.setTitle(title);
		dialog.setHeader(header);
		dialog.setNote(note);
		dialog.setIconName(showIcons ? InfoIcon : null);
		dialog.setOkLabel(okLabel);
		dialog.createPanel();
		dialog.setVisible(true);
	}

	public static void noteError(String message) {
		noteError(message, "OK");
	}

	public static void noteError(String message, String okLabel) {
		noteError(null, message, okLabel);
	}

	public static void noteError(String title, String message, String okLabel) {
		List note = new Vector();
		note.add(message);
		// Error notes from the short overloads pass the message as a one-line note with a null
		// header; the two shortest overloads also give a null title.
		noteError(title, null, note, okLabel);
	}

	public static void noteError(String title, String header, List note, String okLabel) {
		NoteDialog dialog = new NoteDialog();
		dialog.setTitle(title);
		dialog.setHeader(header);
		dialog.setNote(note);
		dialog.setIconName(showIcons ? ErrorIcon : null);
		dialog.setOkLabel(okLabel);
		dialog.createPanel();
		dialog.setVisible(true);
	}

	/**
	 Shows the error in a plain AWT dialog.
	 */
	public static void awtNoteError(String message) {
		ErrorDialog.show("Error", message);
	}

	public static void unexpectedStartupError() {
		awtNoteError("Unable to start application. It's possible that you are missing class files.");
	}

}
