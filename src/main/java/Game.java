/*
 * Runs the front-end screens as a numbered state machine: setState resolves pseudo-states and sets
 * up the text view, menu and soft keys for the new state, and update reads keys each frame, picks
 * the next state and calls setState. States 100 and above are handed over to ProgressData, while
 * paint draws the screens below 100 and then the text view and the menu. A stack of up to ten ints
 * records a state with its menu selection: pushState adds an entry before moving forward, and
 * state 1 pops one to go back. Confirmation dialogs use state 30, with dialogTexts[0] as the
 * question and confirmState and cancelState as the targets for yes and no. menuCallback gives
 * MenuWidget its labels, and it looks up negative ids in dialogTexts.
 */
import javax.microedition.lcdui.Graphics;

public final class Game {
    /**
     * Handle returned by MenuWidget.invoke op 0. update reads menu[0] as the item ids and
     * menu[1][3] as the selected index. It is null when no menu is active, which the update and
     * paint checks depend on.
     */
    private static Object[] menu;
    /**
     * Slot 0 holds the question for dialog state 30, and state 30 splits it into slots 1 and 2.
     * Negative item or key ids such as -3 are read from these slots by menuCallback.
     */
    public static final String[] dialogTexts = new String[7];
    /**
     * Starts at 2; update moves 2 to 3 and then into loading.
     */
    public static int state = 2;
    private static Font font;
    public static Font smallFont;
    /**
     * True when the last dialog was answered with the yes item; states 7 and 8 copy it into
     * Sound.enabled.
     */
    private static boolean confirmed;
    /**
     * Target states for yes and no in dialog 30; leaving 30 restores them to 0 and 1, and 1 means
     * go back one stack entry.
     */
    private static int confirmState;
    private static int cancelState = 1;
    private static String url;
    // each entry holds a state in the low 16 bits and its menu selection in the high bits
    private static int[] stateStack = new int[10];
    private static int stackSize = 0;
    private static int drawX;
    private static int drawY;
    /**
     * Horizontal distance the logo slides during state 9, and the vertical amplitude of its
     * bounce.
     */
    private static int logoTravel;
    private static int logoBounce;
    private static int elapsed;
    private static int logoX;
    private static int logoY;
    private static ImageTile logo;
    private static ImageTile currentImage;
    private static ImageTile[] images;
    /**
     * Set by preload and used as the denominator of the loading progress in state 12.
     */
    private static int loadSteps;
    private static int imageIndex;
    /**
     * Argument arrays reused on every frame, so update and paint allocate nothing when they call
     * the menu.
     */
    private static final Object[] updateArgs = {new int[1]};
    private static final Object[] paintArgs = new Object[1];
    /**
     * True when options were opened from the main menu (18) rather than from 29; it enables the
     * third option and picks which sound is replayed when sound is turned on.
     */
    private static boolean fromMainMenu = true;
    static String[] helpArgs;
    /**
     * Top and bottom margins; menus are centred in the band between them.
     */
    private static int menuTop = 78;
    private static int menuBottom = 38;
    private static boolean musicPlaying = false;
    /**
     * Countdown in the same units as update's delta; when it reaches zero, update reloads and
     * loops the music.
     */
    public static int musicDelay = 0;
    /**
     * Position of the language code in the six-code list in state 5, or 0 when the code is not in
     * the list.
     */
    private static int languageIndex;

    /**
     * Nine and a half font lines minus one pixel, e.g. a font height of 12 gives 108 + 6 - 1 =
     * 113.
     */
    private static int levelMenuHeight() {
        return 9 * font.getHeight() + font.getHeight() / 2 - 1;
    }

    /**
     * Delays only if music was playing; the restart itself happens in update once musicDelay runs
     * out.
     */
    public static void scheduleMusic() {
        if (musicPlaying) {
            musicDelay = 500;
        }
    }

    public static void setState(int newState) {
        // Set when a dialog sends the player back to 18; the reset runs on the next transition.
        if (ProgressData.resetPending) {
            ProgressData.reset();
        }
        int selected = 0;
        // Leave actions for the old state: leaving options (23) saves, and leaving a dialog clears
        // its text and restores the default yes and no targets.
        switch (state) {
        case 23:
            GameApp.saveData();
            break;
        case 30:
            dialogTexts[0] = null;
            confirmState = 0;
            cancelState = 1;
            break;
        default:
            break;
        }
        int softKeys = 0;
        // The text view is cleared on every transition, so each new state has to set up its own
        // content.
        TextView.clear(false);
        // The first switch turns pseudo-states into real ones before any setup is done.
        switch (newState) {
        case 1: {
            // return to the previous state and its menu selection
            int entry = stateStack[--stackSize];
            // The low 16 bits hold the state and the high bits the selection, e.g. 0x00020012
            // gives state 18 with item 2 selected.
            newState = entry & 0xffff;
            selected = entry >>> 16;
            break;
        }
        // The dialog's yes and no lead to 7 and 8, and both continue to 9 with Sound.enabled set
        // to the answer.
        case 6:
            confirmState = 7;
            cancelState = 8;
            dialogTexts[0] = Localization.getString(570360146);
            newState = 30;
            break;
        case 14:
            // Each entry shows the next image in images, and imageIndex keeps the position. Once
            // the array is used up it is dropped and 17 follows, which update forwards to 18.
            if (imageIndex < images.length) {
                currentImage = images[imageIndex];
                imageIndex++;
                break;
            }
            images = null;
            imageIndex = 0;
            currentImage = null;
            newState = 17;
            break;
        case 24:
            // Deletes save records 1 and 0, resets scores and progress, then becomes 1 so the
            // recursion at the end pops back.
            SaveStore.deleteRecord(1);
            SaveStore.deleteRecord(0);
            Scores.reset();
            ProgressData.resetProgress();
            newState = 1;
            break;
        case 27:
            // In demo mode, a set play limit with no plays left goes to 33, and otherwise the info
            // screen 31 is shown. Without feature 2 the state stays 27, and update forwards it to
            // 100.
            if (GameApp.featureFlags[2]) {
                if (GameApp.demoPlayLimit != 0 && GameApp.demoPlaysLeft <= 0) {
                    newState = 33;
                    break;
                }
                newState = 31;
            }
            break;
        case 34:
            // With wapType "2" the message is shown here with the upsell url stored. Otherwise 35
            // shows the url itself in the text.
            if ("2".equals(GameApp.wapType)) {
                url = GameApp.upsellUrl;
                String text = Localization.getString(570360321);
                TextView.setBounds(GameApp.halfBufferWidth, GameApp.halfBufferHeight, 0, 0, 240);
                TextView.showMessage(text, null, null);
                softKeys = 1;
                break;
            }
            url = GameApp.upsellUrl;
            newState = 35;
            break;
        default:
            break;
        }
        // States from 100 up belong to ProgressData. Entering exactly 100 also stops and unloads
        // the looping music, and the stack and soft keys are cleared.
        if (newState >= 100) {
            if (newState == 100) {
                Sound.stop();
                Sound.unload(184549755);
                musicPlaying = false;
            }
            stackSize = 0;
            KeyConfig.setSoftKeys(0);
            ProgressData.enterState(newState);
        } else {
            switch (newState) {
            case 4: {
                // Language menu; mode -1 makes menuCallback label the entries from languageNames.
                setMenuBounds(GameApp.halfBufferWidth, GameApp.halfBufferHeight, 0, 0, 240);
                menu = MenuWidget.invoke(0, 0,
                        new Object[]{Localization.languageIds, new int[]{Bits.mask(Localization.languageIds.length),
                        Bits.mask(Localization.languageIds.length), -1, selected}, null},
                        null);
                softKeys = 1;
                break;
            }
            case 9: {
                TextView.setCursorVisible(false);
                int logoHeight = logo.getHeight();
                // Three tiles of the logo: 60 wide, 79 wide and the full image. State 10 reveals
                // them one per timer tick.
                images = new ImageTile[3];
                images[0] = new ImageTile(logo, 0, 0, 60, logoHeight);
                images[1] = new ImageTile(logo, 0, 0, 79, logoHeight);
                images[2] = logo;
                elapsed = 0;
                // E.g. a 240-wide buffer and a 120-wide logo give logoTravel 180 and logoX 60, so
                // the slide in state 9 ends exactly at logoX.
                logoTravel = (GameApp.bufferWidth + logo.getWidth()) >> 1;
                logoBounce = (GameApp.bufferHeight - logoHeight) / 2;
                logoX = (GameApp.bufferWidth - logo.getWidth()) / 2;
                logoY = logoBounce;
                Sound.play(184549761, false);
                break;
            }
            case 10:
                // elapsed is reused here as the index of the tile revealed by each tick of timer
                // 1.
                elapsed = 0;
                drawX = logoX;
                drawY = logoY;
                TimerBank.resetAll();
                break;
            case 11:
                // Holds the full logo until timer 1 (set to 800) expires or a key is pressed.
                currentImage = logo;
                TimerBank.startTimer(1, 800);
                break;
            case 12:
                // Places the text just below the logo and starts the main thread; update polls
                // thread 0 to show progress.
                TextView.setBounds(GameApp.halfBufferWidth, logoY + logo.getHeight() + font.getHeight() + 10, logo.getWidth(), 10, 16);
                TextView.showText(Localization.getString(570360297));
                GameApp.startMainThread();
                break;
            case 13:
                elapsed = 0;
                TextView.setCursorVisible(false);
                TimerBank.startTimer(1, 1000);
                // Swaps the sounds: stops and unloads the first, then loads and loops the music.
                // Timer 1 (1000) times the band wipe drawn by paint.
                Sound.stop();
                Sound.unload(184549761);
                Sound.load(184549755);
                Sound.play(184549755, true);
                musicPlaying = true;
                break;
            case 14:
                // Shows the image picked by the first switch, if there is one.
                if (currentImage != null) {
                    TextView.setBounds(GameApp.halfBufferWidth, GameApp.halfBufferHeight, 0, 0, 240);
                    TextView.showImage(currentImage);
                }
                break;
            case 18: {
                setMenuBounds(GameApp.halfBufferWidth, menuTop + (GameApp.bufferHeight - menuBottom - menuTop) / 2, (GameApp.bufferWidth << 3) / 10,
                        6 * font.getHeight() + font.getHeight() / 2 + 2, 48);
                // Enabled items: the first follows feature 2, the third
                // and eighth follow features 0 and 1. The -3 id shown first is dialogText 3, which
                // is only enabled with feature 2.
                int enabled = Bits.mask(new boolean[]{GameApp.featureFlags[2], true, GameApp.featureFlags[0], true, true, true, true,
                        GameApp.featureFlags[1], true});
                // Under feature 2 the first item uses another id; update handles both ids.
                int firstItem = 570360227;
                if (GameApp.featureFlags[2]) {
                    firstItem = 570360291;
                }
                menu = MenuWidget.invoke(0, 0,
                        new Object[]{new int[]{-3, firstItem, 570360233, 570360173, 570360151, 570360124, 570360172, 0,
                        570360138}, new int[]{enabled, enabled, -2, selected}, new int[]{0, 32767}}, null);
                // Clears any link left from the 32, 34 or 44 paths.
                url = null;
                softKeys = 3;
                // The main menu is the root, so the stack is emptied and no back key is offered.
                stackSize = 0;
                break;
            }
            case 20:
                TextView.setBounds(GameApp.halfBufferWidth, GameApp.halfBufferHeight, GameApp.bufferWidth * 3 / 4, 0, 176);
                TextView.showItems(Scores.names, Scores.values);
                // When scores are reached from 28, the stack is cleared so back cannot return to
                // the saving step.
                if (state == 28) {
                    stackSize = 0;
                    softKeys = 1;
                }
                break;
            case 23:
                // Mode -5 makes menuCallback build the first two labels from the current sound and
                // touch-key settings.
                showOptions(-5, selected);
                softKeys = 4;
                break;
            case 25: {
                // The text fills the buffer below the title image, with the help arguments filled
                // in from helpArgs.
                int top = TextView.titleImage.getHeight() + 2;
                TextView.setBounds(0, top, 0, GameApp.bufferHeight - top, 260);
                TextView.showMessage(new StringBuffer().append(StringUtils.substituteArgs(Localization.getString(570360245), helpArgs))
                        .append(Localization.getString(570360232)).toString(), null, null);
                break;
            }
            case 26: {
                String text = StringUtils.substituteArgs(Localization.getString(570360330),
                        new String[]{"", GameApp.appVersion, Localization.getString(570360299),
                        Localization.getString(570360200), Localization.getString(570360148), ""});
                int top = TextView.titleImage.getHeight() + 2;
                TextView.setBounds(0, top, 0, GameApp.bufferHeight - top, 260);
                TextView.showMessage(text, null, null);
                break;
            }
            case 27:
                // Clears the stack and any held keys before update forwards to 100.
                stackSize = 0;
                KeyConfig.heldKeys = 0;
                break;
            case 29: {
                setMenuBounds(GameApp.halfBufferWidth, menuTop + (GameApp.bufferHeight - menuBottom - menuTop) / 2 + font.getHeight() / 2,
                        (GameApp.bufferWidth << 3) / 10, 5 * font.getHeight() + font.getHeight() / 2 + 2, 48);
                // The four-item variant under feature 2 leaves out 570360167, so update's branch
                // for that id runs only without feature 2.
                if (GameApp.featureFlags[2]) {
                    menu = MenuWidget.invoke(0, 0,
                            new Object[]{new int[]{570360215, 570360151, 570360124, 570360272},
                            new int[]{31, 31, -3, selected}, new int[]{570360269, 32767}}, null);
                } else {
                    menu = MenuWidget.invoke(0, 0,
                            new Object[]{new int[]{570360215, 570360167, 570360151, 570360124, 570360272},
                            new int[]{31, 31, -3, selected}, new int[]{570360269, 32767}}, null);
                }
                softKeys = 1;
                break;
            }
            case 30: {
                // the dialog text may hold two lines separated by '|'
                String text = dialogTexts[0];
                String first = text;
                String second = null;
                int separator;
                // E.g. "Quit?|Progress is lost" shows "Quit?" on the first line and the rest on
                // the second; text without '|' leaves slot 2 null.
                if (text != null && (separator = text.indexOf('|')) != -1) {
                    first = text.substring(0, separator);
                    second = text.substring(separator + 1);
                }
                dialogTexts[1] = first;
                dialogTexts[2] = second;
                int noItem = 570360182;
                int yesItem = 570360295;
                int menuWidth = GameApp.bufferWidth / 3;
                // The menu sits one font line below centre for one line of text and two lines
                // below for two, e.g. 24 pixels with a font height of 12.
                setMenuBounds(GameApp.halfBufferWidth, GameApp.halfBufferHeight + (second == null ? font.getHeight() : 2 * font.getHeight()),
                        menuWidth, 0, 176);
                menu = MenuWidget.invoke(0, 0, new Object[]{new int[]{noItem, yesItem}, new int[]{3, 3, -6, selected},
                        new int[]{-1, -2}}, null);
                softKeys = 1;
                break;
            }
            case 31: {
                // The arguments are the game limit, the time limit divided by 1000 (e.g. 30000
                // gives "30") and the plays left. The '|' marks in the text are replaced with
                // newlines and stored back.
                String[] values = {String.valueOf(GameApp.demoGameLimit), String.valueOf(GameApp.demoTimeLimit / 1000),
                        String.valueOf(GameApp.demoPlaysLeft)};
                GameApp.demoInfoText = StringUtils.replaceAll(GameApp.demoInfoText, "|", "\n");
                String text = StringUtils.substituteArgs(GameApp.demoInfoText, values);
                TextView.setBounds(GameApp.halfBufferWidth, GameApp.halfBufferHeight + 20, 0, 0, 240);
                TextView.showMessage(text, null, null);
                softKeys = 1;
                break;
            }
            case 32: {
                // Keeps the demo link; select then moves to 36, which passes it to
                // GameApp.pendingUrl.
                url = GameApp.demoUrl;
                String text = Localization.getString(570360321);
                TextView.setBounds(GameApp.halfBufferWidth, GameApp.halfBufferHeight, 0, 0, 240);
                TextView.showMessage(text, null, null);
                softKeys = 3;
                break;
            }
            case 33: {
                String text = StringUtils.replaceAll(GameApp.playExpiredText, "|", "\n");
                TextView.setBounds(GameApp.halfBufferWidth, GameApp.halfBufferHeight, 0, 0, 240);
                TextView.showMessage(text, null, null);
                stackSize = 0;
                softKeys = 3;
                break;
            }
            case 35: {
                String text = StringUtils.replaceAll(Localization.getString(570360341), "|", "\n");
                // The current url replaces the %0s placeholder in the message.
                String message = StringUtils.replaceAll(text, "%0s", url);
                TextView.setBounds(GameApp.halfBufferWidth, GameApp.halfBufferHeight, 0, 0, 240);
                TextView.showMessage(message, null, null);
                break;
            }
            case 38:
                // In demo mode with a play limit, the remaining plays are written as one byte to
                // record 2 before the shared cleanup.
                if (GameApp.featureFlags[2] && GameApp.demoPlayLimit > 0) {
                    SaveStore.writeRecord(2, 1, new byte[]{(byte) GameApp.demoPlaysLeft});
                }
                // fall through
            case 36:
                TextView.setCursorVisible(false);
                stackSize = 0;
                break;
            case 43: {
                TextView.clear(true);
                // The level list is anchored just above the bottom margin; whether a level can be
                // picked is checked by update through isLevelAvailable.
                setMenuBounds(GameApp.halfBufferWidth, GameApp.bufferHeight - menuBottom - levelMenuHeight(), (GameApp.bufferWidth << 3) / 10,
                        levelMenuHeight(), 20);
                int enabled = Bits.mask(new boolean[]{true, true, true, true, true, true, true, true, true, true, true,
                        true, true, true, true, true});
                menu = MenuWidget.invoke(0, 0,
                        new Object[]{new int[]{570360169, 570360197, 570360257, 570360226, 570360311, 570360284,
                        570360143, 570360328, 570360192, 570360258, 570360230, 570360319, 570360274, 570360137,
                        570360335, 570360183}, new int[]{enabled, enabled, -6, selected}, new int[]{570360240, 32767}}, null);
                softKeys = 1;
                break;
            }
            case 44:
                TextView.setBounds(GameApp.halfBufferWidth, GameApp.halfBufferHeight, 0, 0, 240);
                TextView.showMessage(Localization.getString(570360321), null, null);
                softKeys = 3;
                stackSize = 0;
                break;
            default:
                break;
            }
            // Any screen reached with entries on the stack gets soft key bit 2 added for going
            // back.
            if (stackSize > 0) {
                softKeys |= 2;
            }
            KeyConfig.setSoftKeys(softKeys);
            TextView.enabled = true;
            GameApp.needsFullRepaint = true;
        }
        // A target of 1 comes from 24 or from a popped entry. Calling setState again pops and sets
        // up that state, so state is never left at 1.
        if (newState == 1) {
            setState(newState);
            return;
        }
        state = newState;
    }

    public static void update(int delta) {
        TextView.update(delta);
        // skip is 1 when any key state is set or the device reports a press; the intro states use
        // it to jump ahead.
        int skip = KeyConfig.keyState == 0 && !Device.pressed ? 0 : 1;
        boolean back = KeyConfig.isDown(KeyConfig.BACK);
        boolean select = KeyConfig.isDown(KeyConfig.SELECT);
        int textState = TextView.mode;
        // E.g. 500 with a delta of 50 runs out after ten frames, then the music is reloaded and
        // looped.
        if (musicDelay != 0 && (musicDelay -= delta) <= 0) {
            musicDelay = 0;
            Sound.load(184549755);
            Sound.play(184549755, true);
            musicPlaying = true;
        }
        int next = 0;
        // The draw position falls back to the logo's resting place every frame; only state 9 moves
        // it.
        drawX = logoX;
        drawY = logoY;
        if (state >= 100) {
            next = ProgressData.update(delta);
        } else {
            if (back) {
                // Back pops one entry when there is one. At the root 18 it opens the exit dialog,
                // and in demo mode it leaves 32 and 44 for 38 and 33 for 18.
                if (stackSize > 0) {
                    next = 1;
                } else if (state == 18) {
                    dialogTexts[0] = Localization.getString(570360310);
                    if (GameApp.featureFlags[2]) {
                        confirmState = 44;
                    } else {
                        confirmState = 38;
                    }
                    next = 30;
                    // Pushes 18 so that answering no (cancelState 1) returns to the main menu with
                    // its selection.
                    pushState();
                } else if (GameApp.featureFlags[2] && back) {
                    if (state == 32 || state == 44) {
                        next = 38;
                    }
                    if (state == 33) {
                        next = 18;
                    }
                    Sound.stop();
                    musicDelay = 500;
                }
            }
            if (select && menu != null) {
                // The selected index picks the item id from the menu's id array, and the cases
                // below compare these ids.
                int selected = ((int[]) menu[1])[3];
                int item = ((int[]) menu[0])[selected];
                switch (state) {
                case 18:
                    if (item == 570360227) {
                        next = 43;
                        break;
                    }
                    if (item == 570360291) {
                        next = 27;
                        break;
                    }
                    if (item == 570360173) {
                        next = 20;
                        break;
                    }
                    if (item == 570360151) {
                        next = 23;
                        fromMainMenu = true;
                        break;
                    }
                    if (item == 570360124) {
                        next = 25;
                        break;
                    }
                    if (item == 570360172) {
                        next = 26;
                        break;
                    }
                    if (item == 570360233) {
                        next = 34;
                        break;
                    }
                    // Item -3 is acted on only in demo mode. Any id not matched above, including
                    // the 0 entry, opens the exit confirmation.
                    if (GameApp.featureFlags[2] && item == -3) {
                        next = 32;
                        break;
                    }
                    dialogTexts[0] = Localization.getString(570360310);
                    if (GameApp.featureFlags[2]) {
                        confirmState = 44;
                    } else {
                        confirmState = 38;
                    }
                    next = 30;
                    break;
                case 23:
                    // The reset item asks for confirmation, and yes leads to 24, which deletes the
                    // saves.
                    if (item == 570360306) {
                        dialogTexts[0] = Localization.getString(570360164);
                        confirmState = 24;
                        next = 30;
                        break;
                    }
                    if (item == 570360159) {
                        // Turning sound on loops the music when options came from the main menu,
                        // and otherwise plays the other sound once.
                        boolean soundOn = Sound.enabled;
                        Sound.enabled = !soundOn;
                        if (soundOn) {
                            Sound.stop();
                        } else if (fromMainMenu) {
                            Sound.play(184549755, true);
                            musicPlaying = true;
                        } else {
                            Sound.play(184549761, false);
                        }
                    }
                    if (item == 570360161) {
                        ProgressData.touchKeysOff = ProgressData.touchKeysOff == 0 ? 1 : 0;
                    }
                    // The options menu is rebuilt so the toggled labels update, and the same item
                    // stays selected.
                    showOptions(-5, selected);
                    break;
                case 29:
                    if (item == 570360167) {
                        dialogTexts[0] = Localization.getString(570360244);
                        confirmState = 100;
                        next = 30;
                    } else if (item == 570360124) {
                        next = 25;
                    } else if (item == 570360151) {
                        next = 23;
                        fromMainMenu = false;
                    } else if (item == 570360272) {
                        dialogTexts[0] = Localization.getString(570360228);
                        confirmState = 18;
                        next = 30;
                    } else {
                        next = 102;
                    }
                    // KeyConfig.reset(-1) runs after any selection in this menu.
                    KeyConfig.reset(-1);
                    break;
                case 43:
                    // An unavailable level sets no next state, so the selection is ignored.
                    if (ProgressData.isLevelAvailable(selected)) {
                        ProgressData.selectLevel(selected);
                        next = 27;
                    }
                    break;
                default:
                    break;
                }
                if (next != 0) {
                    // Records the current state and selection before any forward move, so state 1
                    // can later return to them.
                    pushState();
                }
                // These states pick their next state without pushing, and they overwrite whatever
                // the first switch chose.
                switch (state) {
                case 4: {
                    String code = Localization.languageCodes[((int[]) menu[1])[3]];
                    Localization.setLanguage(code);
                    next = 5;
                    break;
                }
                case 20:
                    next = 18;
                    break;
                case 30:
                    // Yes goes to confirmState, and anything else goes to cancelState. A yes or no
                    // that lands on 18 marks progress for reset and schedules the music restart.
                    next = item == 570360295 ? confirmState : cancelState;
                    if (next == 18) {
                        ProgressData.resetPending = true;
                        Sound.stop();
                        musicDelay = 500;
                    }
                    confirmed = item == 570360295;
                    // In demo mode a pending message count overrides the answer with the expired
                    // screen 33 and clears the count.
                    if (GameApp.featureFlags[2] && ProgressData.messageCount >= 1) {
                        next = 33;
                        ProgressData.messageCount = 0;
                    }
                    break;
                case 31:
                    next = 100;
                    break;
                case 32:
                    next = 36;
                    break;
                case 33:
                    next = 32;
                    break;
                case 34:
                    next = 36;
                    break;
                default:
                    break;
                }
            }
            switch (state) {
            case 2:
                // Assigned directly without setState, so the loading screen is drawn for one frame
                // before the work in state 3 starts.
                state = 3;
                break;
            case 3:
                Localization.init();
                font = new Font(144116927587942877L);
                GameApp.loadSaveData();
                GameApp.resizeBuffers(GameApp.canvas.getWidth(), GameApp.canvas.getHeight());
                GameApp.collectGarbage();
                TextView.setMode(0);
                TextView.listener = font;
                // Without a chosen language the language menu (4) comes first, and then 5.
                if (Localization.languageIndex == -1) {
                    next = 4;
                    break;
                }
                next = 5;
                break;
            case 5: {
                GameApp.loadDemoConfig();
                Localization.loadResources(Localization.readInts(624099637));
                logo = new ImageTile(ImageLoader.load(33554912));
                Localization.unload(33554912);
                Sound.load(184549761);
                KeyConfig.selectLabel = Localization.getString(570360316).toCharArray();
                KeyConfig.backLabel = Localization.getString(570360184).toCharArray();
                KeyConfig.clearLabel = Localization.getString(570360332).toCharArray();
                font = new Font(144116927587942877L);
                smallFont = new Font(144117125156438388L);
                TextView.listener = font;
                helpArgs = new String[]{Localization.getString(570360220), Localization.getString(570360133),
                        Localization.getString(570360268), Localization.getString(570360139),
                        Localization.getString(570360281)};
                String language = Localization.languageCodes[Localization.languageIndex];
                // E.g. "de" gives 2, so activeTable[10] takes tables[1]. "en" or an unlisted code
                // gives 0 and leaves the table as it is.
                String[] codes = {"en", "fr", "de", "es", "it", "pt"};
                int found = 0;
                for (int n = 0; n < codes.length; n++) {
                    if (language.equals(codes[n])) {
                        found = n;
                        break;
                    }
                }
                languageIndex = found;
                if (found > 0) {
                    LocaleData.activeTable[10] = LocaleData.tables[languageIndex - 1];
                }
                next = 6;
                break;
            }
            case 7:
            case 8:
                // Both dialog answers end here; only the yes item enables sound.
                Sound.enabled = confirmed;
                next = 9;
                break;
            case 9: {
                // the logo slides in from the right while bouncing
                elapsed += Math.min(delta, 200);
                if (skip != 0) {
                    next = 12;
                    break;
                }
                if (elapsed > 1500) {
                    next = 10;
                    break;
                }
                // phase runs from -250 to 249 in every 500. drawY = logoBounce·phase²/62500 is
                // logoBounce at the edges and 0 at the middle, e.g. phase 125 gives a quarter of
                // logoBounce.
                int phase = elapsed % 500 - 250;
                drawY = logoBounce * (phase * phase) / 62500;
                // drawX falls from bufferWidth at elapsed 0 to bufferWidth - logoTravel at 1500;
                // with the numbers from state 9 that is 240 down to 60.
                drawX = GameApp.bufferWidth - logoTravel + logoTravel * (1500 - elapsed) / 1500;
                currentImage = images[0];
                break;
            }
            case 10:
                if (skip != 0) {
                    next = 12;
                    break;
                }
                // Each time timer 1 expires, the next tile is shown. After the last tile the state
                // moves to 11.
                if (TimerBank.tickTimer(1, delta)) {
                    elapsed++;
                }
                if (elapsed < images.length) {
                    currentImage = images[elapsed];
                    break;
                }
                next = 11;
                break;
            case 11:
                if (skip == 0 && !TimerBank.tickTimer(1, delta)) {
                    break;
                }
                next = 12;
                break;
            case 12:
                // Loading ends when thread 0 is gone. Until then progress is
                // loadedCount*100/(loadSteps+1), e.g. 3 of 6 gives 50.
                if (GameApp.threads[0] == null) {
                    TextView.progress = 100;
                    next = 13;
                    break;
                }
                TextView.progress = Localization.loadedCount * 100 / (loadSteps + 1);
                break;
            case 13:
                // While the timer runs, elapsed grows and paint draws thicker bands.
                if (skip == 0 && !TimerBank.tickTimer(1, delta)) {
                    elapsed += delta;
                    break;
                }
                // The logo is dropped once the wipe ends, since it is not drawn again.
                logo = null;
                next = 14;
                break;
            case 14:
                // Entering 14 again while the text view is in mode 6 makes setState move on to the
                // next image.
                if (textState == 6) {
                    next = 14;
                }
                break;
            case 17:
                next = 18;
                break;
            case 27:
                next = 100;
                break;
            case 28:
                // Saves before moving on to the score screen.
                GameApp.saveData();
                next = 20;
                break;
            case 36:
                // Passes the stored link to GameApp, then 38 finishes.
                GameApp.pendingUrl = url;
                next = 38;
                break;
            case 44:
                // Waits for this key; with wapType "2" the upsell link is passed on before 38.
                if (KeyConfig.isDown(16810000)) {
                    if ("2".equals(GameApp.wapType)) {
                        GameApp.pendingUrl = GameApp.upsellUrl;
                    }
                    next = 38;
                }
                break;
            default:
                break;
            }
        }
        if (next != 0) {
            // The transition runs after the per-state logic, and the menu then updates with the
            // same delta through op 3.
            setState(next);
        }
        if (menu != null) {
            ((int[]) updateArgs[0])[0] = delta;
            MenuWidget.invoke(0, 3, updateArgs, menu);
        }
    }

    public static void paint(Graphics graphics) {
        if (state >= 100) {
            ProgressData.paint(graphics);
        } else {
            switch (state) {
            case 2:
            case 3:
            case 5:
                Background.clear(graphics);
                Background.draw(graphics, 0);
                graphics.setColor(0xFFFFFF);
                // The loading states draw dots centred over the background.
                graphics.drawString("...", GameApp.halfBufferWidth, GameApp.bufferHeight / 2, 17);
                break;
            case 9:
            case 10:
            case 11:
                // The intro states request a full repaint because the logo moves or changes each
                // frame.
                GameApp.needsFullRepaint = true;
                if (currentImage != null) {
                    currentImage.draw(graphics, drawX, drawY);
                }
                break;
            case 12:
                GameApp.needsFullRepaint = true;
                logo.draw(graphics, logoX, logoY);
                break;
            case 13: {
                // the logo is covered by growing horizontal bands
                GameApp.needsFullRepaint = true;
                graphics.setColor(0);
                logo.draw(graphics, logoX, logoY);
                // E.g. a height of 60 and elapsed 500 give 60*500*4/1000/10/3 + 1 = 5 lines per
                // band. The shift binds after the multiplication.
                int lineCount = (logo.getHeight() * elapsed << 2) / 1000 / 10 / 3 + 1;
                for (int band = 0; band < 10; band++) {
                    int width = logo.getWidth();
                    // Each of the ten bands starts at a tenth of the logo height, so together they
                    // cover the logo as lineCount grows.
                    int top = drawY + logo.getHeight() * band / 10;
                    for (int line = 0; line < lineCount; line++) {
                        graphics.drawLine(drawX, top + line, drawX + width, top + line);
                    }
                }
                break;
            }
            default:
                break;
            }
        }
        // The text view and the menu are drawn over every state's own drawing, including the
        // ProgressData states.
        TextView.paint(graphics);
        if (menu != null) {
            paintArgs[0] = graphics;
            MenuWidget.invoke(0, 2, paintArgs, menu);
        }
    }

    public static void pushState() {
        // Needs an active menu, since it reads the selection from menu[1]. The selection goes in
        // the high 16 bits.
        stateStack[stackSize++] = state | ((int[]) menu[1])[3] << 16;
    }

    public static void preload() {
        MathUtil.sleep(20L);
        int[] resources = Localization.readInts(624099638);
        // loadSteps (5) sets the progress scale for state 12. keepLoaded is set only while the
        // image is loaded.
        loadSteps = 5;
        Localization.loadResources(resources);
        Localization.keepLoaded = true;
        images = new ImageTile[]{new ImageTile(ImageLoader.load(587137427))};
        Localization.keepLoaded = false;
        GameApp.statusText = Localization.getString(570360290);
    }

    public static Object[] menuCallback(int id, int op, Object[] args) {
        // Op 0 builds one label per item id. Mode -1 uses language names, mode -5 writes the
        // current settings into the first two options, and any other item uses its id.
        if (op == 0) {
            int mode = ((int[]) args[1])[2];
            int[] ids = (int[]) args[0];
            int count = ids.length;
            String[] labels = new String[count];
            for (int n = 0; n < count; n++) {
                String label = null;
                if (mode == -1) {
                    label = Localization.languageNames[n];
                } else if (mode == -5) {
                    if (n == 0) {
                        label = new StringBuffer().append(Localization.getString(570360159)).append(" ")
                                .append(Sound.enabled ? Localization.getString(570360174) : Localization.getString(570360308)).toString();
                    } else if (n == 1) {
                        label = new StringBuffer().append(Localization.getString(570360161)).append(" ")
                                .append(ProgressData.touchKeysOff == 1 ? Localization.getString(570360170) : Localization.getString(570360287)).toString();
                    }
                }
                if (label == null) {
                    // negative ids refer to the dialog texts
                    int textId = ids[n];
                    // E.g. -3 gives dialogTexts[3], while ids of 0 and above go through
                    // Localization.
                    label = textId >= 0 ? Localization.getString(textId) : dialogTexts[-textId];
                }
                labels[n] = label;
            }
            return labels;
        }
        if (op == 1) {
            // Op 1 returns the left and right labels from the ids in args[5], using the same rule
            // for negative ids, or null when no ids are given. Any other op returns null.
            int[] keys = (int[]) args[5];
            if (keys == null) {
                return null;
            }
            int left = keys[0];
            int right = keys[1];
            String leftLabel = left >= 0 ? Localization.getString(left) : dialogTexts[-left];
            String rightLabel = right >= 0 ? Localization.getString(right) : dialogTexts[-right];
            return new String[]{leftLabel, rightLabel};
        }
        return null;
    }

    private static Object[] setMenuBounds(int x, int y, int width, int height, int anchor) {
        // Sends x, y, width, height and anchor through op 1 with the current menu handle.
        return MenuWidget.invoke(0, 1, new Object[]{new int[]{x, y, width, height, anchor}}, menu);
    }

    private static void showOptions(int mode, int selected) {
        // The third option, which opens the reset dialog, is enabled only when options were opened
        // from the main menu.
        int enabled = Bits.mask(new boolean[]{true, true, fromMainMenu});
        setMenuBounds(GameApp.halfBufferWidth, menuTop + (GameApp.bufferHeight - menuBottom - menuTop) / 2 + font.getHeight() / 2,
                (GameApp.bufferWidth << 3) / 10, 3 * font.getHeight() + font.getHeight() / 2 + 2, 48);
        menu = MenuWidget.invoke(0, 0,
                new Object[]{new int[]{570360159, 570360161, 570360306}, new int[]{enabled, enabled, -5, selected},
                new int[]{570360151, 32767}}, null);
    }
}
