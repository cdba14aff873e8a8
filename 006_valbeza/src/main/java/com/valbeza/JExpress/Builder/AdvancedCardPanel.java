/*
 * Wraps any given panel as a wizard card that fills the card. getName reports the caller-supplied
 * name instead of the class name.
 */
package com.valbeza.JExpress.Builder;

import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class AdvancedCardPanel extends WizardPanel
{
	private String panelName = this.getClass().getName();

	public AdvancedCardPanel( PropertyList defaults, JPanel panel, String panelName )
	{
		super( defaults );
		setLayout( new BorderLayout() );
		this.add( panel );
		this.panelName = panelName;
	}
	@Override
	public String getName()
	{
		return panelName;
	}
}
