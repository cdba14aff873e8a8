/*
 * Builds the builder's advanced view: a column of radio buttons, one per card, beside a CardLayout
 * panel whose cards wrap the panels made by Panels. CardNames, the button array from getButtons
 * and the contents array in createCards are matched by position, so all three must keep the same
 * order and length of 13. createCards must run before getCurrentPanel is called. showPanel keeps
 * panelIndex, which ties the shown card to its button and its wrapper panel.
 */
package com.valbeza.JExpress.Builder;

import com.valbeza.ui.GridBagControl;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.util.List;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * The advanced interface: a list of panel buttons on the left and the selected panel's card on
 * the right.
 */
public class AdvancedInterface implements PanelNames
{
  /**
   * Each name serves as both the button label and the CardLayout key, so index i names the i-th
   * button and the i-th card.
   */
  private static final String[] CardNames = {
    WelcomeCardName, InstallCardName, LayoutCardName, SelectFilesCardName, OrganizeCardName,
    LaunchersCardName, AutoUpdateCardName, JvmCardName, CustomCardName, UploadCardName,
    LicenseCardName, RunBuildCardName, BuildStatusCardName
  };

  private final Interaction interaction;
  private final Panels panels;
  private final JPanel cards = new JPanel(new CardLayout());
  /**
   * Wrappers are stored in card order, so panelIndex looks up the WizardPanel of the card being
   * shown.
   */
  private final List<WizardPanel> cardPanels = new Vector<WizardPanel>();
  /**
   * Starts at 0, the first card, until showPanel finds a name.
   */
  private int panelIndex = 0;

  public AdvancedInterface(Interaction interaction, Panels panels)
  {
    this.interaction = interaction;
    this.panels = panels;
  }

  /**
   * The panel buttons, in the order of the cards.
   */
  public JPanel createSelectionPanel()
  {
    JPanel buttonsPanel = new JPanel();
    GridBagControl gridbag = new GridBagControl(buttonsPanel);
    ButtonGroup group = new ButtonGroup();
    // getButtons builds a new array on each call, but it always holds the same Interaction
    // buttons, so the labels set here belong to the buttons that startWizard later selects.
    JRadioButton[] buttons = getButtons();
    for (int i = 0; i < buttons.length; i++) {
      buttons[i].setText(CardNames[i]);
      // The group lets only one panel button be selected at a time.
      group.add(buttons[i]);
      gridbag.endRow(GridBagControl.getWestConstraints(), buttons[i]);
    }
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(buttonsPanel, BorderLayout.NORTH);
    return panel;
  }

  public JPanel createSpacerPanel()
  {
    JPanel panel = new JPanel();
    // The strut is four times the default left inset, so an inset of 5 would give a gap 20 pixels
    // wide.
    panel.add(Box.createHorizontalStrut(GridBagControl.getDefaultConstraints().insets.left * 4));
    return panel;
  }

  public JPanel createCards()
  {
    JPanel[] contents = {
      panels.createWelcomePanel(), panels.createInstallPanel(), panels.createLayoutPanel(),
      panels.createFilesPanel(), panels.createOrganizePanel(), panels.createLaunchersPanel(),
      panels.createAutoupdatePanel(), panels.createJvmPanel(), panels.createCustomPanel(),
      panels.createUploadPanel(), panels.createLicensePanel(), panels.createBuildPanel(),
      panels.createBuildStatusPanel()
    };
    for (int i = 0; i < contents.length; i++) {
      // Each content panel is wrapped with its own empty PropertyList and labelled with the card
      // name at the same index.
      AdvancedCardPanel card = new AdvancedCardPanel(new PropertyList(), contents[i], CardNames[i]);
      cardPanels.add(card);
      cards.add(card, CardNames[i]);
    }
    return cards;
  }

  /**
   * Shows the named card; an unknown name leaves the current one.
   */
  public void showPanel(String name)
  {
    for (int i = 0; i < CardNames.length; i++) {
      if (CardNames[i].equals(name)) {
        // panelIndex changes only on a match, so it always stays a valid index into CardNames and
        // cardPanels.
        panelIndex = i;
        ((CardLayout) cards.getLayout()).show(cards, name);
        Interaction.log("showing panel: " + name);
      }
    }
  }

  /**
   * Shows the named card and selects its button.
   */
  public void startWizard(String name)
  {
    showPanel(name);
    // The button is chosen by panelIndex, so an unknown name selects the button of the card that
    // was already showing.
    getButtons()[panelIndex].setSelected(true);
  }

  public WizardPanel getCurrentPanel()
  {
    // Throws IndexOutOfBoundsException until createCards has filled cardPanels.
    return cardPanels.get(panelIndex);
  }

  public int getPanelIndex()
  {
    return panelIndex;
  }

  private JRadioButton[] getButtons()
  {
    return new JRadioButton[] {
      interaction.welcomePanelButton, interaction.installPanelButton, interaction.layoutPanelButton,
      interaction.filesPanelButton, interaction.organizePanelButton, interaction.menusPanelButton,
      interaction.updatesPanelButton, interaction.jvmPanelButton, interaction.customPanelButton,
      interaction.uploadPanelButton, interaction.licensePanelButton, interaction.buildPanelButton,
      interaction.statusPanelButton
    };
  }
}
