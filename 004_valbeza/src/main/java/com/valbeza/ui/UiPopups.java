/*
 * Shows modal JOptionPane dialogs: yes/no questions, information notes and error messages. Each
 * overload without a Component passes a null parent to the fuller form. Question and note dialogs
 * take their icons from ButtonsIcons by file name. Most error dialogs use JOptionPane's own error
 * icon. Startup failures go through the AWT-based ErrorDialog instead.
 */
package com.valbeza.ui;

import com.valbeza.runtime.OS;
import com.valbeza.ui.awt.ErrorDialog;

import java.awt.Component;

import javax.swing.JOptionPane;

public class UiPopups
{
	private static final String InfoIcon = "info-valbeza.png";
	private static final String QuestionIcon = "question-valbeza.png";

	public static boolean ask( Object message )
	{
		return ask( (Component)null, message );
	}

	/**
	 * True only for Yes; choosing No or closing the dialog gives false.
	 */
	public static boolean ask( Component component, Object message )
	{
		int choice = JOptionPane.showConfirmDialog( component,
													message,
													"Question",
													JOptionPane.YES_NO_OPTION,
													JOptionPane.QUESTION_MESSAGE,
													new ButtonsIcons(  ).getIcon( QuestionIcon ) );
		boolean doit = false;
		if ( choice == JOptionPane.YES_OPTION )
		{
			doit = true;
		}
		return doit;
	}

	public static boolean ask( Object message, String title, String answer1, String answer2 )
	{
		return ask( (Component)null, message, title, answer1, answer2 );
	}

	public static boolean ask( Component component, Object message, String title, String answer1, String answer2 )
	{
		return ask( component, message, title, answer1, answer2, answer1 );
	}

	/**
	 * answer1 is option 0, which showOptionDialog returns as YES_OPTION, so true means answer1 was
	 * picked. For example, with "Save" and "Discard", Save gives true, while Discard or closing
	 * the dialog (which returns -1) gives false. defaultAnswer is the button that starts focused.
	 */
	public static boolean ask( Component component, Object message, String title, String answer1, String answer2, String defaultAnswer )
	{
		String[] options = new String[ ] { answer1, answer2 };
		int choice = JOptionPane.showOptionDialog( component,
												   message,
												   title,
												   JOptionPane.YES_NO_OPTION,
												   JOptionPane.QUESTION_MESSAGE,
												   new ButtonsIcons(  ).getIcon( QuestionIcon ),

												   options,
												   defaultAnswer );
		boolean doit = false;
		if ( choice == JOptionPane.YES_OPTION )
		{
			doit = true;
		}
		return doit;
	}

	public static void note( Object message )
	{
		note( (Component)null, message );
	}

	public static void note( Component component, Object message )
	{
		JOptionPane.showMessageDialog( component,
									   message,
									   "",
									   JOptionPane.INFORMATION_MESSAGE,
									   new ButtonsIcons(  ).getIcon( InfoIcon ) );
	}

	public static void note( Object message, String ok )
	{
		note( (Component)null, message, ok );
	}

	/**
	 * The single custom button only dismisses the dialog, and which way the dialog was closed is
	 * ignored. PLAIN_MESSAGE has no icon of its own, so the info icon is passed explicitly.
	 */
	public static void note( Component component, Object message, String ok )
	{
		String[] options = new String[ ] { ok };

		JOptionPane.showOptionDialog( component,
									  message,
									  "",
									  JOptionPane.OK_OPTION,
									  JOptionPane.PLAIN_MESSAGE,
									  new ButtonsIcons(  ).getIcon( InfoIcon ),
									  options,
									  ok );
	}

	public static void noteError( Object message )
	{
		noteError( (Component)null, message );
	}

	public static void noteError( Component component, Object message )
	{
		JOptionPane.showMessageDialog( component,
									   message,
									   "Error",
									   JOptionPane.ERROR_MESSAGE) ;
	}

	public static void noteError( Object message, String ok )
	{
		noteError( (Component)null, message, ok );
	}

	/**
	 * Passes a null title and a null icon, so the dialog has no title and JOptionPane uses its
	 * default icon for ERROR_MESSAGE.
	 */
	public static void noteError( Component component, Object message, String ok )
	{
		String[] options = new String[ ] { ok };

		JOptionPane.showOptionDialog( component,
									  message,
									  null,
									  JOptionPane.OK_OPTION,
									  JOptionPane.ERROR_MESSAGE,
									  null,
									  options,
									  ok ) ;
	}

	public static void noteError( String title, Object message, String ok )
	{
		noteError( (Component)null, title, message, ok );
	}

	public static void noteError( Component component, String title, Object message, String ok )
	{
		String[] options = new String[ ] { ok };

		JOptionPane.showOptionDialog( component,
									  message,
									  title,
									  JOptionPane.OK_OPTION,
									  JOptionPane.ERROR_MESSAGE,
									  null,
									  options,
									  ok ) ;
	}

	public static void awtNoteError( final String message )
	{
		ErrorDialog.show( "Error", message );
	}

	/**
	 * The X-Windows hint is appended on every platform that is neither Windows nor Mac, and the
	 * message is shown through the AWT ErrorDialog, not JOptionPane.
	 */
	public static void unexpectedStartupError(  ) {
		String message = "Unable to start application. It's possible that you are missing class files.";
		// Extra hint for unix users to start from a graphical environment
		String unixMessage = "\nAlso, be sure to start app from X-Windows environment.";

		if ( !OS.isWindows(  ) && !OS.isMac(  ) )
		{
			// Only for unix or no gui
			message += unixMessage;
		}

		awtNoteError( message );
	}
}
