/*
 * Runs the game's MIDlet. init loads the phone-language text bundle, reads the sound, vibration
 * and backlight switches, shows the game canvas and hands the rest of startup to a BackgroundTask
 * thread. One commandAction listens on every menu and form. It tells them apart by comparing
 * command labels and form titles with strings from the text bundle, and on the menu by the
 * selected index. A finished game goes through onGameOver and then a name-entry form. Its OK
 * starts a FINISH_GAME thread, which saves the score and shows the table. The static canvas and
 * texts fields are how BackgroundTask reaches the game and the text bundle.
 */
package binary;

import com.siemens.mp.NotAllowedException;
import com.siemens.mp.game.Light;
import com.siemens.mp.gsm.SMS;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import unnamed.BackgroundTask;
import unnamed.Dialog;
import unnamed.Highscores;
import unnamed.MidletBase;
import unnamed.ScreenManager;
import unnamed.SettingsStore;
import unnamed.SpiderGameCanvas;
import unnamed.TextBundle;

public class main extends MidletBase implements CommandListener {

	/**
	 * Static so that BackgroundTask threads can drive the game without a reference to this object.
	 */
	public static SpiderGameCanvas canvas;
	/**
	 * Every get on it returns an array whose element 0 is a screen title and whose later elements
	 * are that screen's lines, items or labels; the code below relies on this layout throughout.
	 */
	public static TextBundle texts;

	private String locale;

	public List menuList;
	private Form highscoreForm;
	public Highscores highscores;

	private SettingsStore settings;

	public String playerName;
	/**
	 * Starts true but is replaced in init by the stored setting.
	 */
	private boolean lightOn = true;

	public void init() {
		texts = new TextBundle();
		//try to load texts in locale language and fall back to English
		try {
			// Only the two-letter language part is kept, so "de-DE" becomes "de"; a missing or
			// one-character property falls back to "en".
			locale = System.getProperty("microedition.locale");
			if (locale == null || locale.length() < 2) {
				locale = "en";
			} else {
				locale = locale.substring(0,2).toLowerCase();
			}
			// A missing bundle for the phone's language falls back to English, and the locale
			// field is reset so the About screen reports the language actually in use.
			if (!texts.load(this, "/text/" + locale +".bin")) {
				locale = "en";
				texts.load(this, "/text/en.bin");
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Without texts no screen can be built, so a read failure ends the app.
			exit();
		}

		// initialize canvas
		canvas = new SpiderGameCanvas();

		//retrieve settings
		settings = new SettingsStore(this, new int[] {0,1,2});
		// Keys 0, 1 and 2 hold sound, vibration and backlight as single bytes. An unset key is
		// stored as the default 1, so all three start on, and only a stored 1 reads as on.
		canvas.soundOn =		settings.getOrInit(0, (byte) 1) == 1;
		canvas.vibrationOn =	settings.getOrInit(1, (byte) 1) == 1;
		lightOn =			settings.getOrInit(2, (byte) 1) == 1;

		//retrieve highscores
		highscores = new Highscores();

		//set backlight
		if (lightOn) {
			Light.setLightOn();
		}

		// setup screen
		ScreenManager.show(canvas);
		try {
			// The canvas is shown before initScreen runs. On failure, the Dialog's show waits for
			// OK before exit is called.
			canvas.initScreen();
		} catch (Exception e) {
			Dialog dialog = new Dialog(Dialog.CONTENT, "Alert");
			dialog.addMessage(e.toString());
			dialog.show();
			MidletBase.getInstance().exit();
		}

		// the rest is run in a background thread
		BackgroundTask task = new BackgroundTask(BackgroundTask.STARTUP);
		// init returns while startup continues on this thread, which keeps the UI event thread
		// free.
		task.start();
	}

	public void showMenu() {
		// The menu is built once and reused, so its selected index survives between visits;
		// onGameOver and FINISH_GAME depend on it existing.
		if (menuList == null) {
			String[] menuLines = texts.get("frmMenu");
			menuList = new List(menuLines[0], List.IMPLICIT);
			try {
				for (int i = 1; i < menuLines.length; i++) {
					// Item i gets icon_i.png, so icons follow menu order starting at 1. An
					// IOException on any icon ends the loop, and every item after it is left out.
					menuList.append(menuLines[i], Image.createImage("/images/icon_" + i +".png"));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			menuList.addCommand(new Command(texts.get("cmdExit")[0], Command.EXIT, 1));
			menuList.setCommandListener(this);
		}
		ScreenManager.show(menuList);
	}

	public void onGameOver() {
		//test if score is a highscore
		if (canvas.score > 0 && highscores.qualifies(canvas.score)) {
			String[] entryLines = texts.get("frmEnterHighscores");
			Form highscoreForm = new Form(entryLines[0]);
			for (int i = 1; i < entryLines.length; i++) {
				if (i == 2) {
					highscoreForm.append(new TextField(entryLines[i],
							"", 12, TextField.ANY));
				} else {
					highscoreForm.append(entryLines[i]);
				}
			}
			highscoreForm.addCommand(new Command(texts.get("cmdOK")[0],
					Command.OK, 1));
			highscoreForm.addCommand(new Command(texts.get("cmdBack")[0],
					Command.BACK, 2));
			highscoreForm.setCommandListener(this);
			ScreenManager.show(highscoreForm);
		} else {
			//not a highscore, show the highscores
			menuList.setSelectedIndex(1, true);
			commandAction(List.SELECT_COMMAND, menuList);
		}
	}

	public void commandAction(Command cmd, Displayable disp) {
		String label = cmd.getLabel();
		Display display;
		// SELECT_COMMAND comes from the implicit menu list; OK on the menu is also accepted as a
		// selection. The case numbers follow the order of items in frmMenu.
		if (cmd == List.SELECT_COMMAND
				|| (label.equals(texts.get("cmdOK")[0]) && disp == menuList)) {
			switch (menuList.getSelectedIndex()) {
				case 0: //Play Game
					// round is reset before resetGame, and the game loop runs on its own thread so
					// key and command events still reach the canvas.
					canvas.round = 0;
					ScreenManager.show(canvas);
					try {
						canvas.resetGame();
						//play on background thread
						(new BackgroundTask(BackgroundTask.GAME_RUNNING)).start();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
		
				case 1: //Highscores
					String[] scoreLines = texts.get("frmHighscores");
					// Kept in a field because the SMS success alert returns to this form.
					highscoreForm = new Form(scoreLines[0]);
					HighscoreEntry[] hiscoreEntries = highscores.entries;
					for (int i = 0; i < hiscoreEntries.length; i++) {
						if (hiscoreEntries[i] != null) {
							// Each shown entry reads as, for example, "1. Ann 250"; null places
							// are skipped but keep their number.
							highscoreForm.append("" + (i+1) + ". "
									+ hiscoreEntries[i].name +" "
									+ hiscoreEntries[i].score + "\n");
						}
					}
					// An empty table shows the explanatory lines from frmHighscores and gets no
					// Send command.
					if (highscoreForm.size() == 0) { //no entries present
						for (int i = 1; i < scoreLines.length; i++) {
							highscoreForm.append(scoreLines[i]);
						}
					} else {
						highscoreForm.addCommand(new Command(texts.get("cmdSend")[0],
								Command.OK, 1));
					}
					highscoreForm.addCommand(new Command(texts.get("cmdBack")[0],
							Command.BACK, 2));
					highscoreForm.setCommandListener(this);
					ScreenManager.show(highscoreForm);
					break;
		
				case 2: // Options
					String[] optionLines = texts.get("frmOptions");
					List optionList = new List(optionLines[0], List.MULTIPLE);
					for (int i = 1; i < optionLines.length; i++) {
						optionList.append(optionLines[i], null);
					}
					// The flag order sound, vibration, light must match the order of frmOptions
					// items and the indices read back in the Back handler. Changes are applied and
					// saved only when Back is pressed.
					optionList.setSelectedFlags(new boolean[] {canvas.soundOn,
							canvas.vibrationOn, lightOn});
					optionList.addCommand(new Command(texts.get("cmdBack")[0],
							Command.BACK, 1));
					optionList.setCommandListener(this);
					ScreenManager.show(optionList);
					break;
		
				case 3: //Instructions
					String[] instructionLines = texts.get("frmInstructions");
					Form instructions = new Form(instructionLines[0]);
					for (int i = 1; i < instructionLines.length; i++) {
						instructions.append(instructionLines[i]);
					}
					instructions.addCommand(new Command(texts.get("cmdBack")[0],
							Command.BACK, 1));
					instructions.setCommandListener(this);
					ScreenManager.show(instructions);
					break;
		
				case 4: //About
					// The "app.locale" placeholder in the About text is replaced with the language
					// code in use, for example "en".
					String[] aboutLines = texts.get("frmAbout",
							new String[] { "app.locale" }, new String[] { locale} );
					Form about = new Form(aboutLines[0]);
					for (int i = 1; i < aboutLines.length; i++) {
						about.append(aboutLines[i] + "\n");
					}
					about.addCommand(new Command(texts.get("cmdBack")[0],
							Command.BACK, 1));
					about.setCommandListener(this);
					ScreenManager.show(about);
					break;
			}
		} else if (label.equals(texts.get("cmdSend")[0])) {
			//either opens the send form or sends the score
			if (((Form) disp).getTitle().equals(texts.get("frmHighscores")[0])) {
				//ask for the phone number
				String[] sendLines = texts.get("frmSend");
				Form text = new Form(sendLines[0]);
				for (int i = 1; i < sendLines.length; i++) {
					if (i == 1) {
						text.append(new TextField(sendLines[i],
								"", 20, TextField.PHONENUMBER));
					} else {
						text.append(sendLines[i]);
					}
				}
				text.addCommand(new Command(texts.get("cmdSend")[0],
						Command.OK, 1));
				text.addCommand(new Command(texts.get("cmdBack")[0],
						Command.BACK, 2));
				text.setCommandListener(this);
				ScreenManager.show(text);
			} else {
				//send the score by SMS
				String number = null;
				try {
					// An empty number sends nothing and leaves the form in place.
					number = ((TextField) ((Form) disp).get(0)).getString();
					if (!number.equals("")) {
						SMS.send(number, highscores.sendMessage);
						String[] alertLines = texts.get("altSuccess");
						display = Display.getDisplay(this);
						Alert alert = new Alert(alertLines[0], alertLines[1
								], null, AlertType.INFO);
						// After the alert the display returns to the highscore table, not the send
						// form.
						display.setCurrent(alert, highscoreForm);
					}
				} catch (NotAllowedException e) {
				} catch (IOException e) {
					String[] alertLines = texts.get("altNoNetwork");
					display = Display.getDisplay(this);
					Alert alert = new Alert(alertLines[0], alertLines[1
							], null, AlertType.ERROR);
					// A send failure shows an error and returns to the send form so the number can
					// be retried.
					display.setCurrent(alert, disp);
				}
			}

		} else if (label.equals(texts.get("cmdOK")[0])) {
			// Only the name-entry form reaches here with an OK label, since the menu case is
			// caught by the first branch. A blank name is ignored and the form stays open.
			playerName = ((TextField) ((Form) disp).get(1)).getString().trim();
			if (!playerName.equals("")) {
				String[] saveLines = texts.get("frmSaving");
				Form savingForm = new Form(saveLines[0]);
				for (int i = 1; i < saveLines.length; i++) {
					savingForm.append(saveLines[i]);
				}
				// The saving form stays up until the FINISH_GAME thread has stored the score and
				// switched to the table.
				ScreenManager.show(savingForm);
				(new BackgroundTask(BackgroundTask.FINISH_GAME)).start();
			}
		} else if (label.equals(texts.get("cmdBack")[0])) {
			//back from the send form
			if (disp instanceof Form
					&& ((Form)disp).getTitle().equals(texts.get("frmSend")[0])) {
				// Replays the menu's current selection, which is still Highscores when the send
				// form was opened from that table.
				commandAction(List.SELECT_COMMAND, menuList);

			} else {
				// The options list is the only List with a Back command, since the menu has Exit
				// instead; every other Back just returns to the menu.
				if (disp instanceof List) {
					List optionList = (List) disp;
					boolean[] selectedFlags = new boolean[3];
					optionList.getSelectedFlags(selectedFlags);
					canvas.soundOn = selectedFlags[0];
					canvas.vibrationOn = selectedFlags[1];
					lightOn = selectedFlags[2];
					// The backlight changes at once, while the sound and vibration flags take
					// effect through the canvas fields.
					if (selectedFlags[2]) {
						Light.setLightOn();
					} else {
						Light.setLightOff();
					}

					settings.setValue(0, canvas.soundOn ? (byte) 1 : (byte) 0);
					settings.setValue(1, canvas.vibrationOn ? (byte) 1 : (byte) 0);
					settings.setValue(2, lightOn ? (byte) 1 : (byte) 0);
				}
				ScreenManager.show(menuList);
			}
		} else if (label.equals(texts.get("cmdExit")[0])) {
			exit();
		}
	}
}
