/*
 * Runs the MIDlet lifecycle and provides the static helpers the game screen uses to draw, play
 * sound and save. It holds string tables in five languages, ref-counted images with a sprite-sheet
 * lookup, clipped and mirrored sprite drawing, MIDI playback and vibration timing, word wrapping,
 * and scrolling menu and list widgets. Shared state lives in public static fields that Engine and
 * GameScreen also read and write. A menu or list must be set up before its draw or input method
 * runs, and a list with icons must be cleared so its image counts drop. Resources are files named
 * "/0" to "/28", and settings are kept as one 17-byte record.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public class FFCReloaded extends MIDlet {
    /**
     * Name of the record store that loadSettings, saveSettings and deleteRecords open or delete.
     */
    private static final String BUNDLE_NAME = "Electric";
    /**
     * Sprite ids at or above this value are rows of spriteData, offset by it; lower ids are raw
     * resource numbers.
     */
    private static final int IMG_COUNT = 29;
    /**
     * Set by exitGame and cleared by startApp, so teardown runs at most once per start.
     */
    public static boolean isDestroyed;
    /**
     * Shadow and outline colour that drawShadowedText paints behind text when its shadow flag is
     * set; setBaseColor writes all three parts.
     */
    public static int colorR;
    public static int colorG;
    public static int colorB;
    /**
     * The open resource stream that readChunk reads from; openResource replaces it and
     * closeDataStream closes it and sets it to null.
     */
    public static InputStream dataStream;
    /**
     * Count of body bytes asked for since openResource, not counting the 4-byte length header.
     */
    public static int readOffset;
    /**
     * Body length taken from the big-endian header of the last resource opened.
     */
    public static int resourceLength;
    public static RecordStore recordStore;
    /**
     * Milliseconds counted since the current vibration began; updateVibrate advances it and
     * vibrate and stopVibrate reset it.
     */
    public static int vibrateElapsed;
    /**
     * Length of the current vibration, or 0 when none is tracked.
     */
    public static int vibrateDuration;
    /**
     * Size of the arrow triangles and of the gap left for them beside list text; setItemSpacing
     * keeps it at 3 or more.
     */
    public static int rowHeight;
    /**
     * Extra horizontal gap between list text and its arrows, and the inset of menu arrows from the
     * menu edge.
     */
    public static int margin;
    /**
     * Fill colour of scroll arrows, drawn over the slightly larger shadow-coloured triangle.
     */
    public static int accentR;
    public static int accentG;
    public static int accentB;
    /**
     * Colour of the outer triangle drawn under each accent-coloured arrow, which gives the arrow a
     * border.
     */
    public static int shadowR;
    public static int shadowG;
    public static int shadowB;
    /**
     * Pixels added to the font height to get one menu or list row.
     */
    public static int lineSpacing;
    /**
     * Text colour of the selected row in multi-row lists.
     */
    public static int selectedR;
    public static int selectedG;
    public static int selectedB;
    /**
     * Text colour of the row chosen with setListFocus, when it is not also the selected row.
     */
    public static int focusR;
    public static int focusG;
    public static int focusB;
    /**
     * Text colour that drawListWithIcons uses for rows marked in listDisabled; it overrides the
     * selected and focus colours.
     */
    public static int disabledR;
    public static int disabledG;
    public static int disabledB;
    /**
     * When true, handleListInput passes over disabled rows in multi-row mode; single-item mode
     * ignores it.
     */
    public static boolean listSkipDisabled;
    /**
     * When true, wrapText neither measures nor inserts spaces between words, so words run
     * together.
     */
    public static boolean compactText;
    /**
     * Vertical offset added to the list top by drawListWithIcons and scrollListTo.
     */
    public static int topPadding;
    public static String[] menuItems;
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int menuHeight;
    /**
     * Menu flag bits: 1 centres each item horizontally, 2 centres the block vertically, 4 enables
     * key scrolling and blinking arrows.
     */
    public static int menuFlags;
    public static Font menuFont;
    /**
     * Flag value passed to drawShadowedText for each item: bit 1 shadow, bit 2 outline.
     */
    public static int menuStyle;
    public static int itemColorR;
    public static int itemColorG;
    public static int itemColorB;
    /**
     * Vertical offset of the first item from menuY: 0 or a positive centring offset at setup, and
     * between menuScrollMax and 0 after scrolling.
     */
    public static int menuScroll;
    /**
     * Lowest value menuScroll may reach, menuHeight minus the height of all items; it is positive
     * when every item fits.
     */
    public static int menuScrollMax;
    /**
     * Flipped every 500 ms by advanceBlink; up arrows show while it is true and down arrows while
     * it is false, so the two alternate.
     */
    public static boolean blinkState;
    /**
     * Milliseconds gathered toward the next blink toggle.
     */
    public static int scrollTimer;
    /**
     * When true the menu clip is widened by two arrow sizes and the arrows sit outside the menu's
     * right edge.
     */
    public static boolean menuHasIcons;
    public static String[] listItems;
    /**
     * Icon sprite ids per entry: drawListWithIcons shows this one on the selected row, and
     * single-item mode uses it for the shown entry.
     */
    public static short[] listIconsA;
    /**
     * Icon sprite ids per entry, shown on rows that are not selected.
     */
    public static short[] listIconsB;
    /**
     * Sprite drawn over each disabled row; -1 means none, and it is then neither loaded nor
     * unloaded.
     */
    public static short listIconDefault;
    /**
     * Per-entry disabled marks, parallel to listItems; null means no entry is disabled.
     */
    public static boolean[] listDisabled;
    public static int listX;
    public static int listY;
    public static int listWidth;
    public static int listHeight;
    /**
     * List flag bits: 1 centres text, 2 shows one entry at a time with left and right arrows, 4
     * wraps the selection around at either end.
     */
    public static int listFlags;
    public static Font listFont;
    /**
     * Flag value passed to drawShadowedText for each entry: bit 1 shadow, bit 2 outline.
     */
    public static int listTextFlags;
    public static int listItemR;
    public static int listItemG;
    public static int listItemB;
    /**
     * Vertical offset of the first visible entry: positive to centre a short list, negative once
     * it has scrolled up.
     */
    public static int listScrollY;
    /**
     * Index of the selected entry; the list setup methods start it on the first non-null entry.
     */
    public static int listSelected;
    /**
     * Index drawn in the focus colour, or -1 after setup.
     */
    public static int listFocused;
    /**
     * Lowest useful listScrollY: listHeight minus the height of all non-null entries.
     */
    public static int listScrollMax;
    /**
     * Colour used by drawList for entries whose index is above listCutoff; only setupList sets it.
     */
    public static int listAltR;
    public static int listAltG;
    public static int listAltB;
    /**
     * Entries with an index up to this value use the normal or selected colours in drawList, and
     * later ones use the alt colour.
     */
    public static int listCutoff;
    /**
     * Index into every localized array: 0 English, 1 French, 2 German, 3 Italian, 4 Spanish,
     * matching languageCodes.
     */
    public static byte language;
    public static boolean selectLang;
    /**
     * Each localized array below has five entries in this language order, and localize picks the
     * one at the current language index.
     */
    public static final String[] languageCodes = {"en", "fr", "de", "it", "es"};
    public static final String[] languageNames = {"English", "Français", "Deutsch", "Italiano", "Español"};
    public static final String[] quitLabels = {"Quit", "Quitter", "Beenden", "Esci", "Abandonar"};
    public static final String[] playLabels = {"Play", "Jouer", "Spielen", "Gioca", "Jugar"};
    public static final String[] pauseLabels = {"Pause", "Pause", "Pause", "Pausa", "Pausa"};
    public static final String[] stopLabels = {"Stop", "Stop", "Stopp", "Stop", "Parar"};
    public static final String[] menuLabels = {"Menu", "Menu", "Menü", "Menu", "Menú"};
    public static final String[] gameOverLabels = {"Game Over", "Game Over", "Game Over", "Game Over", "Game Over"};
    public static final String[] bestScoreLabels = {"best score:", "meilleur score : ", "beste punktestand:", "migliore punteggio:", "mejor puntuación:"};
    public static final String[] scoreLabels = {"score:", "score :", "punktestand:", "punteggio:", "puntuación:"};
    public static final String[] levelLabels = {"Level ", "Niveau ", "Level ", "Livello ", "Nivel "};
    public static final String[] continueLabels = {"Cont.", "Cont.", "Weiter", "Cont.", "Cont."};
    public static final String[] appetizerNames = {"Hors-d'oeuvre", "Amuse bouche", "Vorspeise", "Antipasto", "Entremés"};
    public static final String[] farNorthSaladNames = {"Far North Salad", "Salade du Grand Nord", "Salat von außerlichen Norden", "Insalata del Norte Grande", "Ensalada del Gran Norte"};
    public static final String[] pieNames = {"Penguin Pie", "Terrine garnie de pingouins", "Penguin Tort", "Torta di pinguino", "Terrina de pingüinos"};
    public static final String[] souffleNames = {"Arctic Soufflé with Killer Whale", "Soufflé arctique au cachalot", "Arktisches Soufflé vom Orca", "Soufflé artico con orca assassina", "Soufflé ártico al cachalote"};
    public static final String[] gizzardNames = {"Cold Crushed Fried Gizzards", "Concassé froid de gésiers frits", "Kalte Zerquetschte Gebratene Muskelmägen", "Salsa fredda di gesier grigliato", "Salsa fresca de mollejas frías"};
    public static final String[] soupNames = {"Two Scents Ice Soup", "Soupe glacée aux deux fumets", "Zwei Geruch-Eis-Suppe", "Zuppa glassa ai due profumi", "Gazpacho al dos fondos"};
    public static final String[] omeletteNames = {"Omelette with Beak", "Omelette au bec et gaz", "Omelett mit dem Schnabel", "Frittata con becco", "Tortilla poco hecha de picos"};
    public static final String[] consommeNames = {"Delicate Sparrow Consommé", "Fin consommé de piaf", "Empfindlicher Spatz Consommé", "Consommè delicato di passero", "Consomé fino de gorrión"};
    public static final String[] medallionNames = {"Medallion of Grilled Chicken", "Médaillon de poulet grillé", "Medaillon des gegrillten Huhns", "Medaglioni di pollo arrostito", "Medallón de pollo asado"};
    public static final String[] surpriseNames = {"Surprise Basket", "Panier surprise", "Überraschung Korb", "Cestino sorpresa", "Cesta sorpresa"};
    public static final String[] toastNames = {"Cheese Toast with Bear", "Tartine fromagère à l'ours", "Käse-Toast mit Bären", "Toast con formaggio di orso", "Tostada con queso de oso"};
    public static final String[] puddingNames = {"Pudding with Sparrow Coulis", "Quatre-quarts au coulis de piaf", "Pudding mit Spatzen Coulis", "Pudding con succo di passero", "Pudín con jugo de ave"};
    public static final String[] whippedCreamNames = {"Karate Whipped Cream", "Crème aux œufs karaté", "Karate Schlagsahne", "Creme brule Karate", "Nata batida al kárate"};
    public static final String[] dessertNames = {"Desserts Farandole", "Farandole de desserts", "Farandole Nachtisch", "Danza de dolci freddi", "Farándula de postres"};
    public static final String[] liqueurNames = {"Farm Corn Liqueur", "Liqueur de grain de ferme", "Bauernhof-Mais-Likör", "Liquore di cereale", "Licor de cereales de granja"};
    public static final String[] infusionNames = {"Poultry Infusion", "Infusion de volailles", "Geflügel-Infusion", "Infusione di pollame", "Infusión de aves"};
    public static final String[] tutorialLabels = {"Tutorial", "Tutorial", "Anleitung", "Tutorial", "Tutorial"};
    public static final String[] mediumLabels = {"Medium", "Moyen", "Mittel", "Medio", "Medio"};
    public static final String[] difficultLabels = {"Difficult", "Difficile", "Schwer", "Difficile", "Difícil"};
    public static final String[] easyLabels = {"Easy", "Facile", "Einfach", "Facile", "Fácil"};
    public static final String[] tutorialMoveTexts = {"Use the <- and -> arrows to move along the wire.", "Utilisez les flèches <- et -> pour vous déplacer sur le fil.", "Zum Bewegen auf dem Draht die <- und -> Pfeiltasten benutzen.", "Usa le frecce <- e -> per muoverti lungo il filo.", "Utilice las flechas <- y -> para desplazarse por el cable."};
    public static final String[] tutorialJumpTexts = {"To jump, use the up arrow.", "Pour sauter, utilisez la touche du haut.", "Zum Springen die Aufwärts-Pfeiltaste benutzen.", "Per saltare, freccia in su.", "Para saltar, utilice la flecha ascendente."};
    public static final String[] tutorialLongJumpTexts = {"The longer you press the up arrow key, the higher the jump!", "Plus vous appuyez longtemps sur la touche du haut, plus le saut sera haut !", "Je länger du die Aufwärts-Pfeiltaste drückst, desto höher der Sprung!", "Più tieni premuta la freccia in su, più in alto salti!", "Cuanto más tiempo apriete la tecla de flecha ascendente, ¡mayor será el salto!"};
    public static final String[] tutorialClimbTexts = {"If you jump high enough, you can climb onto the next line up.", "Si vous sautez suffisamment haut, vous pouvez grimper sur la ligne  du dessus.", "Wenn du hoch genug springst, erreichst du die nächst höhere Leitung.", "Se salti abbastanza alto puoi risalire alla linea superiore.", "Si salta lo suficiente, podrá subir hasta el siguiente cable."};
    public static final String[] tutorialDescendTexts = {"Then use the down arrow to come back down.", "Utilisez ensuite la flèche du bas pour redescendre.", "Mit der Abwärts-Pfeiltaste gelangst du wieder nach unten.", "Puoi usare la freccia in giù per ridiscendere.", "Utilice después la flecha descendente para volver a bajar."};
    public static final String[] highscoresLabels = {"Highscores", "Highscores", "Highscores", "Highscores", "Highscores"};
    public static final String[] optionsLabels = {"Options", "Options", "Optionen", "Opzioni", "Opciones"};
    public static final String[] helpLabels = {"Help", "Aide", "Hilfe", "Aiuto", "Ayuda"};
    public static final String[] creditsLabels = {"Credits", "Crédits", "Credits", "Crediti", "Créditos"};
    public static final String[] soundLabels = {"Sound", "Son", "Sound", "Audio", "Sonido"};
    public static final String[] vibratorLabels = {"Vibrator", "Vibreur", "Vibration", "Vibratore", "Vibrador"};
    public static final String[] languageLabels = {"Language", "Langue", "Sprache", "Lingua", "Idioma"};
    public static final String[] onLabels = {"On", "Activé", "Ein", "Attivato", "Activado"};
    public static final String[] offLabels = {"Off", "Désactivé", "Aus", "Disattivato", "Desactivado"};
    public static final String[] yesLabels = {"Yes", "Oui", "Ja", "Sì", "Sí"};
    public static final String[] noLabels = {"No", "Non", "Nein", "No", "No"};
    public static final String[] okLabels = {"OK", "OK", "OK", "OK", "Aceptar"};
    public static final String[] backLabels = {"Back", "Retour", "Zurück", "Indietro", "Atrás"};
    public static final String[] skipLabels = {"Skip", "Passer", "Überspringen", "Passa", "Saltar"};
    /**
     * Credits text in which each '=' makes wrapText start a new line, so "==" leaves a blank line;
     * all five language entries are the same.
     */
    public static final String[] creditsText = {" =Technical support =and contacts:=(c) Nordwire=www.nordwire.example==Nordwire Fried Chicken Reloaded==Chef:=Jordan Blake==Recipe:=Pat Morgan=Robin Hale=Casey Lund=Drew Parker==Menu:=Kim Ellis=Lou Harper==Garnish:=Max Turner==Cooks:=Jamie Reed=Alex Moore=Sky Fischer=Noel Grant=Avery Stone==Tasters:=Quinn Baker=Riley Ward=Taylor Price=Dana Hill", " =Technical support =and contacts:=(c) Nordwire=www.nordwire.example==Nordwire Fried Chicken Reloaded==Chef:=Jordan Blake==Recipe:=Pat Morgan=Robin Hale=Casey Lund=Drew Parker==Menu:=Kim Ellis=Lou Harper==Garnish:=Max Turner==Cooks:=Jamie Reed=Alex Moore=Sky Fischer=Noel Grant=Avery Stone==Tasters:=Quinn Baker=Riley Ward=Taylor Price=Dana Hill", " =Technical support =and contacts:=(c) Nordwire=www.nordwire.example==Nordwire Fried Chicken Reloaded==Chef:=Jordan Blake==Recipe:=Pat Morgan=Robin Hale=Casey Lund=Drew Parker==Menu:=Kim Ellis=Lou Harper==Garnish:=Max Turner==Cooks:=Jamie Reed=Alex Moore=Sky Fischer=Noel Grant=Avery Stone==Tasters:=Quinn Baker=Riley Ward=Taylor Price=Dana Hill", " =Technical support =and contacts:=(c) Nordwire=www.nordwire.example==Nordwire Fried Chicken Reloaded==Chef:=Jordan Blake==Recipe:=Pat Morgan=Robin Hale=Casey Lund=Drew Parker==Menu:=Kim Ellis=Lou Harper==Garnish:=Max Turner==Cooks:=Jamie Reed=Alex Moore=Sky Fischer=Noel Grant=Avery Stone==Tasters:=Quinn Baker=Riley Ward=Taylor Price=Dana Hill", " =Technical support =and contacts:=(c) Nordwire=www.nordwire.example==Nordwire Fried Chicken Reloaded==Chef:=Jordan Blake==Recipe:=Pat Morgan=Robin Hale=Casey Lund=Drew Parker==Menu:=Kim Ellis=Lou Harper==Garnish:=Max Turner==Cooks:=Jamie Reed=Alex Moore=Sky Fischer=Noel Grant=Avery Stone==Tasters:=Quinn Baker=Riley Ward=Taylor Price=Dana Hill"};
    public static final String[] instructionsLabels = {"Instructions", "Instructions", "Anweisungen", "Istruzione", "Instrucciones"};
    public static final String[] backToMenuPrompts = {"Do you want to go back to the menu?", "Voulez-vous revenir au menu ?", "Möchten Sie zum Menü zurückkehren?", "Vuoi tornare al menu?", "¿Quiere regresar al menú?"};
    /**
     * Help text per language, in which '=' marks a forced line break for wrapText.
     */
    public static final String[] helpTexts = {"Leo the sparrow decided to visit the Far North. But to survive on the tangled power lines, while avoiding the many obstacles, Leo will have to play the game of his life!==Left / 4: move left=Right / 6: move right=Down / 8: move down one line. Press down to make Leo fall off the wire, the blue arrow lights up when there is a wire underneath him: if he falls, he will land on it.=Up / 2: jump. Keep pressing the button to jump higher.==Collect the bonuses in the bubbles to help Leo, and as many stars as possible to record the best score.", "Léo le piaf a décidé de visiter le Grand Nord. Mais pour survivre sur ces fils électriques bien emmêlés tout en évitant les nombreux obstacles, Léo va devoir sortir le grand jeu !==Gauche / 4: aller à gauche=Droite / 6: aller à droite=Bas / 8: descendre d'une ligne. Appuyer sur bas fera tomber Léo de sa ligne, la flèche bleue s'allume quand il y a une ligne en-dessous de lui: s'il tombe, il atterrira dessus. =Haut / 2: sauter. Laissez appuyé sur le bouton saut pour sauter plus haut. ==Ramassez les bonus dans les bulles pour aider Léo, et un maximum d'étoiles pour faire le meilleur score.", "Leo der Spatz will in die außerlichen Norden. Im Gewirr der Hochspann-=ungsleitungen zu überleben und den zahlreichen Hindernissen auszuweichen, muss Leo jedoch das Spiel seines Lebens spielen!==Links / 4: nach links bewegen=Rechts / 6: nach rechts bewegen=Abwärts / 8: eine Leitung tiefer. Abwärts drücken, damit Leo vom Draht fällt - wenn sich unter ihm eine Leitung befindet, leuchtet der blaue Pfeil auf und er landet auf der Leitung.=Aufwärts / 2: Springen. Um höher zu springen, die Taste gedrückt halten.==Sammle die Bonuspunkte in den Blasen, um Leo zu helfen, und möglichst viele Sterne, um die beste Wertung zu erzielen.", "Leo il passero ha deciso di visitare il Norte Grande. Per sopravvivere fra questo groviglio di fili elettrici, evitando parecchi ostacoli, Leo dovrà mettercela tutta!== Sinistra / 4: vai a sinistra=Destra / 6: vai a destra=Giù / 8: giù di una linea. premi giù per far cadere Leo dal filo, la freccia blu si accende quando c'è un filo sotto di lui: se cade, atterrerà sul filo.=Su / 2: salta. Tieni premuto per saltare più in alto.==Raccogli i bonus nelle bolle per aiutare Leo, e il massimo di stelle per il massimo punteggio.", "Leo, el gorrión, decidió visitar el Gran Norte. Para sobrevivir sobre estos enredados cables de alta tensión y evitar los diferentes obstáculos, ¡Leo tendrá que completar el juego de su vida!==Flecha izquierda / 4: desplazamiento a la izquierda=Flecha derecha / 6: desplazamiento a la derecha=Flecha abajo / 8: desplazamiento de una línea hacia abajo. Mantenla pulsada para hacer que Leo caiga del cable; la flecha azul se iluminará cuando haya un cable bajo él: si se cae, aterrizará sobre ese cable.=Flecha arriba / 2: salto. Mantenga pulsado el botón para saltar más alto.==Para ayudar a Leo, recoge los bonus en forma de pompas y el mayor número posible de estrellas y obtendrás la mejor puntuación."};
    public static final String[] retryPrompts = {"Another try?", "On remet ça ?", "Noch ein Versuch?", "Vuoi riprovare?", "¿Otro intento?"};
    public static final String[] wrongMessageLabels = {"It is a wrong message!", "It is a wrong message!", "It is a wrong message!", "It is a wrong message!", "It is a wrong message!"};
    /**
     * Maps a string id to its localized array, so getLocalizedString(1) picks from playLabels; the
     * order of this table fixes each id.
     */
    public static final String[][] stringTable = {quitLabels, playLabels, pauseLabels, stopLabels, menuLabels, gameOverLabels, bestScoreLabels, scoreLabels, levelLabels, continueLabels, appetizerNames, farNorthSaladNames, pieNames, souffleNames, gizzardNames, soupNames, omeletteNames, consommeNames, medallionNames, surpriseNames, toastNames, puddingNames, whippedCreamNames, dessertNames, liqueurNames, infusionNames, tutorialLabels, mediumLabels, difficultLabels, easyLabels, tutorialMoveTexts, tutorialJumpTexts, tutorialLongJumpTexts, tutorialClimbTexts, tutorialDescendTexts, highscoresLabels, optionsLabels, helpLabels, creditsLabels, soundLabels, vibratorLabels, languageLabels, onLabels, offLabels, yesLabels, noLabels, okLabels, backLabels, skipLabels, creditsText, instructionsLabels, backToMenuPrompts, helpTexts, retryPrompts, wrongMessageLabels};
    /**
     * Resource file names by id: openResource and loadImage prepend "/" to build the path, so id 7
     * reads "/7".
     */
    public static final String[] resourceIds = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28"};
    /**
     * Each row is {image id, source x, source y, width, height, flags, optional x shift, optional
     * y shift}. Sprite id n at or above IMG_COUNT uses row n - 29, and drawSprite subtracts the
     * shifts from the target position. A width or height of -1 means the full image size, and flag
     * bit 1 mirrors horizontally while bit 2 mirrors vertically.
     */
    public static final short[][] spriteData = {new short[]{16, 79, 85, 24, 24, 0, -4, -4}, new short[]{16, 84, 139, 22, 23, 0, -5, -4}, new short[]{16, 65, 139, 19, 27, 0, -6, -1}, new short[]{16, 93, 109, 17, 28, 0, -5, -2}, new short[]{16, 0, 120, 32, 31, 0}, new short[]{16, 75, 109, 18, 30, 0, -6, -1}, new short[]{16, 25, 76, 1, 1, 0}, new short[]{16, 46, 139, 19, 28, 0, -5, -2}, new short[]{16, 25, 79, 31, 30, 0, -1, -1}, new short[]{16, 31, 0, 26, 39, 0, 0, -4}, new short[]{16, 0, 76, 25, 44, 0, -1}, new short[]{16, 57, 0, 26, 38, 0, 0, -5}, new short[]{16, 33, 39, 25, 40, 0, -1, -4}, new short[]{17, 0, 25, 22, 25, 0, -7, -3}, new short[]{17, 0, 76, 22, 23, 0, -1}, new short[]{17, 21, 50, 20, 25, 0, 0, -3}, new short[]{17, 22, 26, 22, 24, 0, -5}, new short[]{17, 19, 99, 19, 21, 0, -3, -7}, new short[]{17, 22, 75, 19, 24, 0, -2, -3}, new short[]{17, 0, 99, 19, 22, 0, -3, -7}, new short[]{17, 41, 50, 18, 25, 0, -2, -3}, new short[]{17, 41, 75, 18, 22, 0, -11, -6}, new short[]{17, 28, 0, 21, 26, 0, -9, -2}, new short[]{17, 38, 99, 18, 22, 0, -11, -6}, new short[]{17, 0, 50, 21, 26, 0, -9, -2}, new short[]{17, 0, 0, 28, 25, 0, -2, -3}, new short[]{16, 85, 58, 23, 27, 0, -5}, new short[]{16, 32, 109, 25, 28, 0, -4}, new short[]{16, 24, 151, 22, 29, 0, -1, -1}, new short[]{16, 83, 0, 23, 29, 0, 0, -1}, new short[]{16, 0, 0, 31, 40, 0, -2, -1}, new short[]{16, 0, 40, 33, 36, 0, -1, -1}, new short[]{16, 56, 79, 23, 29, 0, -5}, new short[]{16, 85, 29, 23, 29, 0, -5}, new short[]{16, 58, 38, 27, 30, 0, -2, -1}, new short[]{16, 0, 151, 24, 30, 0, -6, -1}, new short[]{16, 46, 167, 21, 17, 0, -1}, new short[]{16, 84, 162, 22, 20, 0, -1}, new short[]{11, 49, 46, 20, 19, 0, 0, -1}, new short[]{11, 46, 65, 19, 19, 0, -1}, new short[]{18, 56, 40, 14, 19, 0}, new short[]{18, 71, 0, 4, 44, 0}, new short[]{11, 65, 65, 9, 8, 0}, new short[]{11, 65, 73, 9, 8, 0}, new short[]{20, 22, 0, 4, 67, 0}, new short[]{20, 0, 0, 22, 71, 0}, new short[]{11, 60, 84, 13, 14, 0}, new short[]{18, 0, 0, 28, 29, 0}, new short[]{18, 56, 0, 15, 22, 0, 0, -2}, new short[]{18, 0, 29, 28, 29, 0}, new short[]{18, 28, 0, 28, 29, 0}, new short[]{18, 28, 29, 28, 29, 0}, new short[]{11, 28, 0, 23, 23, 0}, new short[]{11, 0, 54, 23, 23, 0}, new short[]{11, 26, 28, 23, 23, 0}, new short[]{11, 51, 0, 23, 23, 0}, new short[]{11, 0, 77, 23, 23, 0}, new short[]{11, 23, 54, 23, 23, 0}, new short[]{11, 49, 23, 23, 23, 0}, new short[]{11, 23, 77, 23, 23, 0}, new short[]{11, 0, 28, 26, 26, 0, -1, -1}, new short[]{11, 0, 0, 28, 28, 0}, new short[]{18, 56, 22, 15, 18, 0, 0, -6}, new short[]{11, 46, 84, 14, 15, 0}, new short[]{19, 24, 60, 21, 30, 0, -1, -1}, new short[]{19, 45, 60, 21, 30, 0, -1}, new short[]{19, 67, 27, 19, 23, 0}, new short[]{19, 67, 50, 19, 23, 0, -1}, new short[]{19, 37, 0, 33, 27, 0}, new short[]{19, 0, 0, 37, 27, 0}, new short[]{19, 0, 64, 16, 24, 0, 0, -1}, new short[]{19, 70, 0, 16, 25, 0}, new short[]{19, 24, 27, 23, 33, 0, -1}, new short[]{19, 0, 27, 24, 37, 0}, new short[]{19, 66, 73, 17, 18, 0}, new short[]{19, 47, 27, 20, 29, 0}, new short[]{15, 0, 36, 24, 32, 0}, new short[]{15, 0, 68, 24, 31, 0, 0, -1}, new short[]{15, 0, 0, 23, 36, 0}, new short[]{23, 33, 0, 42, 21, 0}, new short[]{23, 33, 21, 42, 21, 0}, new short[]{23, 0, 0, 33, 39, 0}, new short[]{24, 1, 0, 35, 36, 0, -1}, new short[]{24, 0, 36, 37, 36, 0}, new short[]{12, 68, 24, 14, 24, 0, 0, -2}, new short[]{12, 67, 0, 15, 24, 0}, new short[]{12, 39, 25, 15, 25, 0, 0, -1}, new short[]{12, 54, 25, 14, 25, 0}, new short[]{12, 0, 30, 20, 22, 0}, new short[]{12, 0, 0, 22, 30, 0}, new short[]{12, 22, 23, 17, 26, 0, -1}, new short[]{12, 50, 0, 17, 25, 0, 0, -1}, new short[]{12, 22, 0, 27, 23, 0}, new short[]{14, 0, 0, 42, 42, 0}, new short[]{14, 0, 42, 43, 42, 0}, new short[]{14, 44, 0, 32, 44, 0, -1}, new short[]{14, 43, 44, 33, 41, 0}, new short[]{14, 76, 44, 33, 41, 0}, new short[]{14, 76, 0, 33, 44, 0}, new short[]{14, 111, 0, 32, 37, 0, -2}, new short[]{14, 109, 37, 32, 37, 0}, new short[]{21, 31, 0, 24, 33, 0, -1}, new short[]{21, 56, 1, 22, 32, 0, -1, -1}, new short[]{21, 0, 0, 30, 32, 0}, new short[]{21, 0, 32, 1, 1, 0}, new short[]{16, 57, 108, 18, 31, 0}, new short[]{6, 0, 0, 70, 70, 0}, new short[]{6, 0, 70, 70, 70, 0}, new short[]{9, 0, 0, 70, 70, 0}, new short[]{7, 0, 0, 70, 70, 0}, new short[]{8, 0, 0, 70, 70, 0}, new short[]{8, 0, 70, 70, 70, 0}, new short[]{9, 0, 70, 70, 70, 0}, new short[]{7, 0, 70, 70, 70, 0}, new short[]{10, 0, 0, 70, 70, 0}, new short[]{10, 0, 70, 70, 70, 0}};
    /**
     * Loaded image sheets by resource id; an entry is null until loadImage first counts that id
     * and again after its count drops to zero.
     */
    public static Image[] images = new Image[25];
    /**
     * Number of loadImage calls not yet matched by unloadImage, per resolved image id.
     */
    public static int[] imageRefCounts = new int[145];
    /**
     * Raw sound bytes by resource id, filled by loadSound without the 4-byte length header.
     */
    public static byte[][] soundData = new byte[29][];
    public static Font mediumFont;
    public static Font boldFont;
    public static Font largeFont;
    public static final Font defaultFont;
    public static boolean[] levelUnlocked;
    public static boolean[] difficultyUnlocked;
    public static boolean[] levelCompleted;
    /**
     * Three integers saved in bytes 2 to 13 of the record; clearSettingsCounters zeroes them when
     * loading fails.
     */
    public static int[] settings;
    public static boolean soundEnabled;
    public static boolean vibrateEnabled;
    /**
     * Volume setting: 0 gives a MIDI volume level of 20 in startPlayer, and any other value gives
     * 30.
     */
    public static byte volumeLevel;

    static {
        // Fonts are built once here and shared by every screen; defaultFont is the same object as
        // mediumFont.
        mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        defaultFont = mediumFont;
        settings = new int[3];
        // Defaults before any saved record is read: sound on, vibration on, volume setting 1.
        soundEnabled = true;
        vibrateEnabled = true;
        volumeLevel = (byte) 1;
    }

    /**
     * Engine.canvas is static and can outlive a previous MIDlet instance, so a leftover canvas is
     * destroyed and detached before this instance starts.
     */
    public FFCReloaded() {
        if (Engine.canvas != null) {
            Engine.canvas.destroy();
            Display.getDisplay(this).setCurrent(null);
            Engine.canvas = null;
        }
    }

    /**
     * On the first start the game screen is created, shown, then started; later calls only show it
     * again and resume it, so game state persists across pauses.
     */
    public final void startApp() {
        if (Engine.canvas == null) {
            isDestroyed = false;
            Engine.canvas = new GameScreen(this);
            Display.getDisplay(this).setCurrent(Engine.canvas);
            Engine.canvas.start();
            return;
        }
        Display.getDisplay(this).setCurrent(Engine.canvas);
        Engine.canvas.resume();
    }

    /**
     * Pauses the canvas before telling the platform the MIDlet has paused; the null check covers a
     * pause that arrives before startApp created the canvas.
     */
    public final void pauseApp() {
        if (Engine.canvas != null) {
            Engine.canvas.pause();
        }
        notifyPaused();
    }

    /**
     * The isDestroyed flag makes repeated calls harmless: the canvas is destroyed and the display
     * detached only on the first call after a start.
     */
    public final void exitGame() {
        if (!isDestroyed) {
            isDestroyed = true;
            Engine.canvas.destroy();
            Display.getDisplay(this).setCurrent(null);
            notifyDestroyed();
        }
    }

    public final void destroyApp(boolean unconditional) {
    }

    /**
     * Sets the shadow and outline colour that drawShadowedText reads.
     */
    public static void setBaseColor(int r, int g, int b) {
        colorR = r;
        colorG = g;
        colorB = b;
    }

    /**
     * Loops because InputStream.read may return fewer bytes than asked for. A return of 0 or -1
     * ends the loop, and an IOException is swallowed, so the buffer may be left partly filled with
     * no error reported.
     */
    public static void readFully(InputStream stream, byte[] buffer, int offset, int length) {
        try {
            int totalRead = 0;
            int bytesRead;
            do {
                bytesRead = stream.read(buffer, totalRead + offset, length - totalRead);
                totalRead += bytesRead;
            } while (bytesRead > 0 && totalRead < length);
        } catch (IOException e) {
        }
    }

    public static int openResource(int id) {
        // Loads through the class of Engine.canvas, so the canvas must exist first; any stream
        // already held in dataStream is replaced here without being closed.
        dataStream = new DataInputStream(Engine.canvas.getClass().getResourceAsStream(new StringBuffer().append("/").append(resourceIds[id]).toString()));
        // Each resource starts with a 4-byte big-endian length header; header bytes 0,0,1,44 give
        // a body of 300 bytes.
        byte[] header = new byte[4];
        readFully(dataStream, header, 0, 4);
        resourceLength = readIntBigEndian(header, 0);
        readOffset = 0;
        return resourceLength;
    }

    /**
     * Closes and drops the current resource stream; close errors are ignored and a second call
     * does nothing.
     */
    public static void closeDataStream() {
        if (dataStream != null) {
            try {
                dataStream.close();
            } catch (Exception e) {
            }
            dataStream = null;
        }
    }

    /**
     * Reads the next length bytes of the open resource into buffer at offset and advances
     * readOffset by the full length asked for, even if fewer bytes arrived.
     */
    public static void readChunk(byte[] buffer, int offset, int length) {
        readFully(dataStream, buffer, offset, length);
        readOffset += length;
    }

    /**
     * Reads record 1 of the store into the static settings. A missing store, a missing record or a
     * record shorter than 17 bytes makes it return false, and then only the three settings
     * counters are zeroed while difficulty, sound, vibration and language keep their current
     * values.
     */
    public static boolean loadSettings() {
        boolean ok = true;
        try {
            // Passing false means a store that does not exist raises a RecordStoreException
            // instead of being created, which leads to the false result.
            recordStore = RecordStore.openRecordStore(BUNDLE_NAME, false);
            byte[] data = recordStore.getRecord(1);
            recordStore.closeRecordStore();
            recordStore = null;
            // Records longer than 17 bytes are accepted, and readSettings uses only their first 17
            // bytes.
            if (data.length >= getSaveRecordSize()) {
                readSettings(data);
            } else {
                ok = false;
            }
        } catch (RecordStoreException e) {
            ok = false;
        }
        if (!ok) {
            clearSettingsCounters();
        }
        return ok;
    }

    /**
     * Serializes the settings into 17 bytes and stores them as record 1, creating the store when
     * needed. It returns true on success. A full store sets Engine.storageFull and the error
     * message and returns false; any other store error returns false.
     */
    public static boolean saveSettings() {
        byte[] data = new byte[getSaveRecordSize()];
        writeSettings(data);
        try {
            recordStore = RecordStore.openRecordStore(BUNDLE_NAME, true);
            // A new store has no records, so addRecord creates the first one, which is record 1;
            // later saves overwrite record 1, the record loadSettings reads.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(1, data, 0, data.length);
            }
            recordStore.closeRecordStore();
            recordStore = null;
            return true;
        } catch (RecordStoreFullException e) {
            Engine.storageFull = true;
            Engine.errorMessage = localize(wrongMessageLabels);
            return false;
        } catch (RecordStoreException e) {
            return false;
        } finally {
            // After a successful save recordStore is already null, so this closes the store only
            // when an exception left it open.
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreException e) {
                }
                recordStore = null;
            }
        }
    }

    /**
     * Deletes the whole settings store; it returns false when it does not exist or cannot be
     * deleted, so the next loadSettings falls back to defaults.
     */
    public static boolean deleteRecords() {
        try {
            RecordStore.deleteRecordStore(BUNDLE_NAME);
            return true;
        } catch (RecordStoreException e) {
            return false;
        }
    }

    /**
     * An id outside stringTable returns an empty string instead of throwing; for example id 1
     * returns the Play label in the current language.
     */
    public static String getLocalizedString(int id) {
        if (id < 0 || id >= stringTable.length) {
            return "";
        }
        return localize(stringTable[id]);
    }

    /**
     * language must be 0 to 4; loadSettings copies it straight from the saved record without a
     * range check.
     */
    public static String localize(String[] options) {
        return options[language];
    }

    public static int stringWidth(Font font, String text) {
        return font.stringWidth(text);
    }

    public static int fontHeight(Font font) {
        return font.getHeight();
    }

    /**
     * Draws text at x, y with anchor 0, which MIDP treats as top-left. Flag bit 1 first paints a
     * shadow in colorR/G/B, one pixel up and left, and adding bit 2 turns it into a four-way
     * outline. Bit 2 alone draws no shadow, and the main text in r, g1, b is drawn last so it sits
     * on top.
     */
    public static void drawShadowedText(Graphics g, String text, int x, int y, int r, int g1, int b, int flags) {
        boolean shadow = (flags & 1) != 0;
        boolean outline = (flags & 2) != 0;
        if (shadow) {
            setGraphicsRgb(g, colorR, colorG, colorB);
            if (outline) {
                g.drawString(text, x - 1, y, 0);
                g.drawString(text, x, y - 1, 0);
                g.drawString(text, x + 1, y, 0);
                g.drawString(text, x, y + 1, 0);
            } else {
                g.drawString(text, x - 1, y - 1, 0);
            }
        }
        setGraphicsRgb(g, r, g1, b);
        g.drawString(text, x, y, 0);
    }

    /**
     * Centres on Engine.centerX, using the font already set on g for the width.
     */
    public static void drawCenteredText(Graphics g, String text, int y, int r, int g1, int b, int flags) {
        drawCenteredText(g, text, Engine.centerX, y, r, g1, b, flags);
    }

    public static void drawCenteredText(Graphics g, String text, int centerX, int y, int r, int g1, int b, int flags) {
        // The left edge is the centre minus half the width: text 60 px wide centred at 88 starts
        // at x 58.
        drawShadowedText(g, text, centerX - (stringWidth(g.getFont(), text) >> 1), y, r, g1, b, flags);
    }

    public static void setGraphicsColor(Graphics g, int color) {
        g.setColor(color);
    }

    public static void setGraphicsRgb(Graphics g, int r, int g1, int b) {
        g.setColor(r, g1, b);
    }

    /**
     * A sprite id is first reduced to its sheet through spriteData. Only ids below 25 are counted
     * and loaded, and the image file is read on the first count only. A load failure leaves the
     * slot null while the count still rises. Negative ids are ignored, and a pending engine redraw
     * is then carried out.
     */
    public static void loadImage(int id) {
        if (id >= 0) {
            if (id >= IMG_COUNT) {
                id = spriteData[id - IMG_COUNT][0];
            }
            // only the first 25 resources are images
            if (id < 25) {
                imageRefCounts[id]++;
                if (imageRefCounts[id] == 1) {
                    try {
                        images[id] = Image.createImage(new StringBuffer().append("/").append(resourceIds[id]).toString());
                    } catch (IOException e) {
                    }
                }
            }
            if (Engine.pendingRedraw) {
                Engine.redraw();
            }
        }
    }

    /**
     * Each call undoes one loadImage of the same id: the count stops at zero, and the image is
     * released once the count is zero.
     */
    public static void unloadImage(int id) {
        if (id >= 0) {
            if (id >= IMG_COUNT) {
                id = spriteData[id - IMG_COUNT][0];
            }
            if (imageRefCounts[id] > 0) {
                imageRefCounts[id]--;
            }
            if (imageRefCounts[id] == 0) {
                images[id] = null;
            }
        }
    }

    /**
     * Releases the 25 image slots and zeroes their counts, whatever loadImage calls are still
     * outstanding.
     */
    public static void unloadAllImages() {
        int last = images.length;
        for (int i = 0; i < last; i++) {
            images[i] = null;
            imageRefCounts[i] = 0;
        }
    }

    /**
     * Raw ids below IMG_COUNT draw the whole image with its top-left at x, y, while higher ids
     * draw one clipped cell of a sheet; a negative id draws nothing.
     */
    public static void drawSprite(Graphics g, int spriteId, int x, int y) {
        if (spriteId >= 0) {
            if (spriteId >= IMG_COUNT) {
                // Example: sprite 29 uses row {16, 79, 85, 24, 24, 0, -4, -4}, so x and y each
                // grow by 4. Image 16 is then placed at (x+4-79, y+4-85) under a 24 by 24 clip at
                // (x+4, y+4), which shows its cell at source (79, 85).
                int id = spriteId - IMG_COUNT;
                short imgId = spriteData[id][0];
                short ax = spriteData[id][1];
                short ay = spriteData[id][2];
                int sw = spriteData[id][3];
                int sh = spriteData[id][4];
                short flags = spriteData[id][5];
                if (spriteData[id].length >= 7) {
                    x -= spriteData[id][6];
                }
                if (spriteData[id].length >= 8) {
                    y -= spriteData[id][7];
                }
                // A -1 size in the table means the cell spans the whole image.
                if (sw == -1) {
                    sw = getSpriteWidth(imgId);
                }
                if (sh == -1) {
                    sh = getSpriteHeight(imgId);
                }
                drawSpriteWithFlags(g, imgId, x, y, ax, ay, sw, sh, flags);
                return;
            }
            g.drawImage(images[spriteId], x, y, 0);
        }
    }

    /**
     * Returns the cell width for sprite-sheet ids, or the loaded image's width when the table
     * gives -1 or the id is a raw image; a negative id gives 0. The image must already be loaded
     * on the image path.
     */
    public static int getSpriteWidth(int spriteId) {
        if (spriteId < 0) {
            return 0;
        }
        if (spriteId >= IMG_COUNT) {
            int id = spriteId - IMG_COUNT;
            spriteId = spriteData[id][0];
            short w = spriteData[id][3];
            if (w != -1) {
                return w;
            }
        }
        return images[spriteId].getWidth();
    }

    /**
     * Same lookup as getSpriteWidth but for height, taken from column 4 of the sprite row.
     */
    public static int getSpriteHeight(int spriteId) {
        if (spriteId < 0) {
            return 0;
        }
        if (spriteId >= IMG_COUNT) {
            int id = spriteId - IMG_COUNT;
            spriteId = spriteData[id][0];
            short h = spriteData[id][4];
            if (h != -1) {
                return h;
            }
        }
        return images[spriteId].getHeight();
    }

    /**
     * Narrows the clip toward the rectangle, but a rectangle edge is adopted only when it lies
     * inside the current clip, so an edge outside leaves the clip edge in place. For example, with
     * clip x 0 to 176 and a rectangle at x 170 of width 20, the right edge 190 is outside, giving
     * x 170 and width 6. A result with no width or height sets a 1 by 1 clip at x, y and returns
     * false.
     */
    public static boolean intersectClip(Graphics g, int x, int y, int width, int height) {
        int right = x + width;
        int bottom = y + height;
        int clipX1 = g.getClipX();
        int clipY1 = g.getClipY();
        int clipX2 = clipX1 + g.getClipWidth();
        int clipY2 = clipY1 + g.getClipHeight();
        int newX1 = clipX1;
        int newY1 = clipY1;
        int newX2 = clipX2;
        int newY2 = clipY2;
        if (x >= clipX1 && x < clipX2) {
            newX1 = x;
        }
        if (right >= clipX1 && right < clipX2) {
            newX2 = right;
        }
        if (y >= clipY1 && y < clipY2) {
            newY1 = y;
        }
        if (bottom >= clipY1 && bottom < clipY2) {
            newY2 = bottom;
        }
        int w = newX2 - newX1;
        int h = newY2 - newY1;
        if (w <= 0 || h <= 0) {
            g.setClip(x, y, 1, 1);
            return false;
        }
        g.setClip(newX1, newY1, w, h);
        return true;
    }

    /**
     * Skips drawing when the cell box lies wholly outside the clip. Flag bit 1 mirrors
     * horizontally and takes priority over bit 2, which mirrors vertically; otherwise the sheet is
     * shifted by the source offset and clipped to the cell. Each path restores the caller's clip.
     */
    public static void drawSpriteWithFlags(Graphics g, int imageId, int x, int y, int anchorX, int anchorY, int width, int height, int flags) {
        if (imageId >= IMG_COUNT) {
            imageId = spriteData[imageId - IMG_COUNT][0];
        }
        if (x > g.getClipX() - width && y > g.getClipY() - height && x < g.getClipX() + g.getClipWidth() && y < g.getClipY() + g.getClipHeight()) {
            if ((flags & 1) != 0) {
                drawSpriteFlippedX(g, imageId, x, y, anchorX, anchorY, width, height);
            } else if ((flags & 2) != 0) {
                drawSpriteFlippedY(g, imageId, x, y, anchorX, anchorY, width, height);
            } else {
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipW = g.getClipWidth();
                int clipH = g.getClipHeight();
                intersectClip(g, x, y, width, height);
                g.drawImage(images[imageId], x - anchorX, y - anchorY, 0);
                g.setClip(clipX, clipY, clipW, clipH);
            }
        }
    }

    /**
     * Draws the cell one pixel column at a time, so it costs width image draws. Screen column x+i
     * shows source column anchorX+width-1-i, so the first screen column shows the cell's last
     * column. For example, with source x 10 and width 4, screen columns x to x+3 show source
     * columns 13, 12, 11 and 10.
     */
    public static void drawSpriteFlippedX(Graphics g, int imageId, int x, int y, int anchorX, int anchorY, int width, int height) {
        if (imageId >= IMG_COUNT) {
            imageId = spriteData[imageId - IMG_COUNT][0];
        }
        for (int i = 0; i < width; i++) {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            intersectClip(g, x + i, y, 1, height);
            // Tested against the clip saved before narrowing, so columns outside the caller's clip
            // are not drawn.
            if (x + i >= clipX && x + i < clipX + clipW) {
                g.drawImage(images[imageId], (x + i) - ((anchorX + width) - 1 - i), y - anchorY, 0);
            }
            g.setClip(clipX, clipY, clipW, clipH);
        }
    }

    /**
     * Vertical mirror of drawSpriteFlippedX: one source row per pass, so screen row y+i shows
     * source row anchorY+height-1-i.
     */
    public static void drawSpriteFlippedY(Graphics g, int imageId, int x, int y, int anchorX, int anchorY, int width, int height) {
        if (imageId >= IMG_COUNT) {
            imageId = spriteData[imageId - IMG_COUNT][0];
        }
        for (int i = 0; i < height; i++) {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            intersectClip(g, x, y + i, width, 1);
            if (y + i >= clipY && y + i < clipY + clipH) {
                g.drawImage(images[imageId], x - anchorX, (y + i) - ((anchorY + height) - 1 - i), 0);
            }
            g.setClip(clipX, clipY, clipW, clipH);
        }
    }

    /**
     * Reads sound resource id once and caches its body bytes; later calls for the same id do
     * nothing until releaseSound clears the slot.
     */
    public static void loadSound(int id) {
        if (soundData[id] == null) {
            int length = openResource(id);
            byte[] data = new byte[length];
            readChunk(data, 0, length);
            closeDataStream();
            soundData[id] = data;
        }
    }

    /**
     * Drops the cached bytes; a later playMusic for this id needs loadSound again first.
     */
    public static void releaseSound(int id) {
        soundData[id] = null;
    }

    /**
     * Marks no track as current and turns off looping before stopping, so the player listener sees
     * no track to restart. It stops, frees and closes the player, ignoring errors, and always ends
     * with no player.
     */
    public static void stopMusic() {
        Engine.currentTrack = -1;
        Engine.loopMusic = false;
        if (Engine.midiPlayer != null) {
            try {
                Engine.midiPlayer.stop();
                Engine.midiPlayer.deallocate();
                Engine.midiPlayer.close();
            } catch (Exception e) {
            }
        }
        Engine.midiPlayer = null;
    }

    /**
     * Does nothing while sound is disabled; otherwise any running player is torn down first so
     * only one MIDI player exists. The sound bytes must already be loaded by loadSound.
     */
    public static void playMusic(int id, boolean loop) {
        if (soundEnabled) {
            if (Engine.midiPlayer != null) {
                stopMusic();
            }
            startPlayer(id, loop);
        }
    }

    /**
     * Builds a MIDI player from the cached bytes and registers the canvas as its listener, then
     * records the track and loop state and starts it.
     */
    private static void startPlayer(int id, boolean loop) {
        byte[] data = soundData[id];
        try {
            Engine.midiPlayer = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
            // A player in the PREFETCHED state is sent back to REALIZED here.
            if (Engine.midiPlayer.getState() == Player.PREFETCHED) {
                Engine.midiPlayer.deallocate();
            }
            Engine.midiPlayer.addPlayerListener(Engine.canvas);
        } catch (Exception e) {
        }
        // The track and loop state are recorded even if player creation failed, so Engine shows
        // this track as current either way.
        Engine.currentTrack = id;
        Engine.lastLoop = loop;
        Engine.loopMusic = loop;
        try {
            // The cases fall through on purpose: an UNREALIZED player is realized, then
            // prefetched, then given its volume and started, and a REALIZED player skips the first
            // step. Any failure, including a missing player, is caught and playback silently does
            // not start.
            switch (Engine.midiPlayer.getState()) {
                case Player.UNREALIZED:
                    Engine.midiPlayer.realize();
                case Player.REALIZED:
                    Engine.midiPlayer.prefetch();
                case Player.PREFETCHED:
                    ((VolumeControl) ((Controllable) Engine.midiPlayer).getControl("VolumeControl")).setLevel(volumeLevel == 0 ? 20 : 30);
                    Engine.midiPlayer.start();
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
        }
    }

    /**
     * stopVibrate zeroes both counters just before the check, so the check passes and the new
     * vibration replaces any running one. The duration is in milliseconds, as Display.vibrate
     * takes it, and vibration errors are ignored.
     */
    public static void vibrate(int duration) {
        stopVibrate();
        if (vibrateElapsed >= vibrateDuration) {
            try {
                Display.getDisplay(Engine.midlet).vibrate(duration);
                vibrateElapsed = 0;
                vibrateDuration = duration;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Cancels any vibration by asking for zero length and clears the tracking counters.
     */
    public static void stopVibrate() {
        try {
            Display.getDisplay(Engine.midlet).vibrate(0);
        } catch (Exception e) {
        }
        vibrateElapsed = 0;
        vibrateDuration = 0;
    }

    /**
     * Counts elapsed time while a vibration is tracked and stops tracking 100 ms after its end; a
     * 200 ms vibration is cleared once 300 ms have passed.
     */
    public static void updateVibrate(int dt) {
        if (vibrateDuration != 0) {
            vibrateElapsed += dt;
            if (vibrateElapsed >= vibrateDuration + 100) {
                vibrateDuration = 0;
            }
        }
    }

    public static void setAccentColor(int r, int g, int b) {
        accentR = r;
        accentG = g;
        accentB = b;
    }

    public static void setShadowColor(int r, int g, int b) {
        shadowR = r;
        shadowG = g;
        shadowB = b;
    }

    /**
     * Row heights below 3 become 3, so the arrow triangles keep at least a small size.
     */
    public static void setItemSpacing(int m, int rh) {
        margin = m;
        rowHeight = rh < 3 ? 3 : rh;
    }

    public static void setSelectedColor(int r, int g, int b) {
        selectedR = r;
        selectedG = g;
        selectedB = b;
    }

    public static void setFocusColor(int r, int g, int b) {
        focusR = r;
        focusG = g;
        focusB = b;
    }

    public static void setLineSpacing(int spacing) {
        lineSpacing = spacing;
    }

    /**
     * Returns a copy twice as long and nulls the old array's slots, so the old array must not be
     * used afterward.
     */
    public static String[] expandArray(String[] array) {
        int oldLen = array.length;
        String[] newArray = new String[oldLen << 1];
        for (int i = 0; i < oldLen; i++) {
            newArray[i] = array[i];
            array[i] = null;
        }
        return newArray;
    }

    /**
     * Returns the same array when newLen is not smaller. Otherwise it copies the first newLen
     * slots and nulls them in the source, which must then be dropped.
     */
    public static String[] truncateArray(String[] array, int newLen) {
        if (newLen >= array.length) {
            return array;
        }
        String[] newArray = new String[newLen];
        for (int i = 0; i < newLen; i++) {
            newArray[i] = array[i];
            array[i] = null;
        }
        return newArray;
    }

    /**
     * Doubles the array when index is at or past its end; sequential appends, where index equals
     * the length, always fit after one doubling. Callers must keep the returned array, since it
     * may be a new one.
     */
    public static String[] appendString(String[] array, String value, int index) {
        if (index >= array.length) {
            array = expandArray(array);
            System.gc();
        }
        array[index] = value;
        return array;
    }

    /**
     * Splits text into lines no wider than maxWidth. Words end at a space, at '=' or at the last
     * character. A word goes on the current line unless the line's width plus a space plus the
     * word reaches maxWidth, in which case the line is closed first. A word wider than maxWidth
     * still gets a line of its own. Empty text returns an empty array.
     */
    public static String[] wrapText(String text, int maxWidth, Font font) {
        String[] lines = new String[8];
        int lineCount = 0;
        StringBuffer word = new StringBuffer();
        StringBuffer line = new StringBuffer();
        int spaceW = compactText ? 0 : stringWidth(font, " ");
        for (int i = 0; i < text.length(); i++) {
            // The last character ends the final word; it joins the word only when it is not a
            // separator.
            boolean lastChar = i == text.length() - 1;
            char ch = text.charAt(i);
            if (ch == ' ' || ch == '=' || lastChar) {
                if (ch != '=' && ch != ' ' && lastChar) {
                    word.append(ch);
                }
                String wordStr = word.toString();
                int wordW = stringWidth(font, wordStr);
                // The test uses the line's current width, so with maxWidth 100, a 60 px line, a 4
                // px space and a 36 px word, the total is exactly 100 and the word starts a new
                // line.
                if (stringWidth(font, line.toString()) + spaceW + wordW >= maxWidth) {
                    if (line.length() > 0) {
                        lines = appendString(lines, line.toString(), lineCount++);
                        System.gc();
                        line.delete(0, line.length());
                    }
                } else if (!compactText && line.length() > 0) {
                    line.append(' ');
                }
                line.append(wordStr);
                // '=' forces a line break
                if (ch == '=') {
                    // With "==", the second '=' meets an empty word and empty line and so records
                    // an empty string, which shows as a blank line.
                    lines = appendString(lines, line.toString(), lineCount++);
                    System.gc();
                    line.delete(0, line.length());
                }
                word.delete(0, word.length());
            } else {
                word.append(ch);
            }
        }
        // Flushes the text after the last break; text that ends with '=' leaves nothing here.
        if (line.length() > 0) {
            lines = appendString(lines, line.toString(), lineCount++);
            System.gc();
            line.delete(0, line.length());
        }
        String[] result = truncateArray(lines, lineCount);
        System.gc();
        return result;
    }

    /**
     * Row height is the menu font height plus lineSpacing, so it can only be read after setupMenu
     * has set menuFont.
     */
    public static int getMenuItemHeight() {
        return fontHeight(menuFont) + lineSpacing;
    }

    /**
     * Sets up a menu with no extra icon space on its right.
     */
    public static void showMenu(String[] items, int x, int y, int w, int h, int flags, Font font, int r, int g1, int b, int style, boolean skipSoftkeys) {
        setupMenu(items, x, y, w, h, flags, font, r, g1, b, style, skipSoftkeys, false);
    }

    /**
     * Stores the layout in the shared menu fields that drawMenu and updateMenu read. With flag 2,
     * a block shorter than the area is centred; otherwise scrolling starts at the top.
     * menuScrollMax is the area height minus all rows, so 10 rows of 20 px in a 150 px area gives
     * -50.
     */
    public static void setupMenu(String[] items, int x, int y, int w, int h, int flags, Font font, int r, int g1, int b, int style, boolean skipSoftkeys, boolean useAltItems) {
        if (skipSoftkeys) {
            // Shrinks the area by the soft-key bar height so the last items are not hidden under
            // the labels.
            h -= Engine.getSoftkeyHeight();
        }
        menuItems = items;
        menuX = x;
        menuY = y;
        menuWidth = w;
        menuHeight = h;
        menuFlags = flags;
        menuFont = font;
        itemColorR = r;
        itemColorG = g1;
        itemColorB = b;
        menuStyle = style;
        menuHasIcons = useAltItems;
        // This centring offset uses the font height alone, without lineSpacing, and a negative
        // result is raised to 0.
        menuScroll = (menuFlags & 2) != 0 ? (menuHeight - (fontHeight(menuFont) * menuItems.length)) >> 1 : 0;
        if (menuScroll < 0) {
            menuScroll = 0;
        }
        menuScrollMax = (-menuItems.length) * getMenuItemHeight();
        menuScrollMax += menuHeight;
    }

    /**
     * Drops the items; drawMenu must not be called again until setupMenu runs.
     */
    public static void clearMenu() {
        menuItems = null;
    }

    /**
     * Draws items from menuY plus the scroll offset under a clip limited to the menu area,
     * restoring the caller's clip at the end. Items partly above the top are still drawn and
     * clipped, and drawing stops at the first item that starts below the bottom.
     */
    public static void drawMenu(Graphics g) {
        int y = menuY + menuScroll;
        int i = 0;
        int count = menuItems.length;
        int itemHeight = getMenuItemHeight();
        boolean centered = (menuFlags & 1) != 0;
        g.setFont(menuFont);
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipW = g.getClipWidth();
        int savedClipH = g.getClipHeight();
        // With icons the clip is widened by two arrow sizes so the arrows outside the text area
        // stay visible.
        g.setClip(menuX, menuY, menuWidth + (menuHasIcons ? rowHeight << 1 : 0), menuHeight);
        while (i < count) {
            if (y < menuY + menuHeight) {
                if (y + itemHeight > menuY) {
                    if (centered) {
                        drawCenteredText(g, menuItems[i], menuX + (menuWidth / 2), y, itemColorR, itemColorG, itemColorB, menuStyle);
                    } else {
                        drawShadowedText(g, menuItems[i], menuX, y, itemColorR, itemColorG, itemColorB, menuStyle);
                    }
                }
                i++;
                y += itemHeight;
            } else {
                break;
            }
        }
        if ((menuFlags & 4) != 0) {
            // Without icons the arrows sit inside the right edge by one arrow size plus margin;
            // with icons they sit one arrow size past the edge.
            int arrowX = (menuX + menuWidth) + (menuHasIcons ? rowHeight : -rowHeight - margin);
            // The up arrow shows while rows are hidden above and blinkState is true, and the down
            // arrow further on shows while blinkState is false, so they take turns each 500 ms.
            if (menuScroll < 0 && blinkState) {
                int arrowY = menuY + margin;
                setGraphicsRgb(g, shadowR, shadowG, shadowB);
                drawTriangle(g, arrowX, arrowY, rowHeight, 0);
                setGraphicsRgb(g, accentR, accentG, accentB);
                drawTriangle(g, arrowX, arrowY + 1, rowHeight - 2, 0);
            }
            if (menuScroll > menuScrollMax && !blinkState) {
                int arrowY = ((menuY + menuHeight) - 1) - margin;
                setGraphicsRgb(g, shadowR, shadowG, shadowB);
                drawTriangle(g, arrowX, arrowY, rowHeight, 1);
                setGraphicsRgb(g, accentR, accentG, accentB);
                drawTriangle(g, arrowX, arrowY - 1, rowHeight - 2, 1);
            }
        }
        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }

    /**
     * Key bit 1 scrolls the content down by one row and key bit 2 up, clamped to 0 and
     * menuScrollMax, and only with flag 4. The blink timer advances on every call whether or not
     * scrolling is allowed.
     */
    public static void updateMenu(int keys, int dt) {
        int itemHeight = getMenuItemHeight();
        if ((menuFlags & 4) != 0) {
            if ((keys & 1) != 0 && menuScroll < 0) {
                menuScroll += itemHeight;
                if (menuScroll > 0) {
                    menuScroll = 0;
                }
            } else if ((keys & 2) != 0 && menuScroll > menuScrollMax) {
                menuScroll -= itemHeight;
                if (menuScroll < menuScrollMax) {
                    menuScroll = menuScrollMax;
                }
            }
        }
        advanceBlink(dt);
    }

    /**
     * Draws size lines that grow by two pixels each: 0 has its tip at the top, 1 its tip at the
     * bottom, 2 its tip at the left and 3 its tip at the right. Any other direction draws nothing.
     */
    public static void drawTriangle(Graphics g, int x, int y, int size, int direction) {
        for (int i = 0; i < size; i++) {
            switch (direction) {
                case 0:
                    g.drawLine(x - i, y + i, x + i, y + i);
                    break;
                case 1:
                    g.drawLine(x - i, y - i, x + i, y - i);
                    break;
                case 2:
                    g.drawLine(x + i, y - i, x + i, y + i);
                    break;
                case 3:
                    g.drawLine(x - i, y - i, x - i, y + i);
                    break;
            }
        }
    }

    // toggles the scroll-arrow blink every 500 ms
    public static void advanceBlink(int dt) {
        scrollTimer += dt;
        if (scrollTimer >= 500) {
            scrollTimer = 0;
            blinkState = !blinkState;
        }
    }

    /**
     * List row height is the list font height plus lineSpacing; listFont must be set first.
     */
    public static int getListItemHeight() {
        return fontHeight(listFont) + lineSpacing;
    }

    /**
     * Plain list with no icons and no disabled rows; the -1 default icon means clearList unloads
     * nothing extra.
     */
    public static void showList(String[] items, int x, int y, int w, int h, int flags, Font font, int r, int g1, int b, int style, boolean skipSoftkeys) {
        setupListIcons(items, null, null, null, (short) -1, true, x, y, w, h, flags, font, r, g1, b, style, skipSoftkeys);
    }

    /**
     * Loads each icon through loadImage so the shared image counts rise, and clearList later
     * undoes exactly these loads. It then stores the layout, picks the first non-null entry and,
     * in multi-row mode, computes centring and the scroll limit. At least one entry must be
     * non-null, or the search for a first entry runs past the end of the array. The alt colours
     * and cutoff are left as they were.
     */
    public static void setupListIcons(String[] items, short[] iconsA, short[] iconsB, boolean[] disabled, short defaultIcon, boolean skipDisabled, int x, int y, int w, int h, int flags, Font font, int r, int g1, int b, int style, boolean skipSoftkeys) {
        if (skipSoftkeys) {
            h -= Engine.getSoftkeyHeight();
        }
        listIconDefault = defaultIcon;
        listDisabled = disabled;
        listSkipDisabled = skipDisabled;
        listIconsA = iconsA;
        listIconsB = iconsB;
        int i = 0;
        if (listIconsA != null) {
            for (int j = 0; j < listIconsA.length; j++) {
                loadImage(listIconsA[j]);
            }
        }
        if (listIconsB != null) {
            for (int j = 0; j < listIconsB.length; j++) {
                loadImage(listIconsB[j]);
            }
        }
        if (defaultIcon >= 0) {
            loadImage(listIconDefault);
        }
        listItems = items;
        listX = x;
        listY = y;
        listWidth = w;
        listHeight = h;
        listFlags = flags;
        listFont = font;
        listItemR = r;
        listItemG = g1;
        listItemB = b;
        listTextFlags = style;
        listSelected = 0;
        // Advances past leading null entries; nulls act as hidden rows that are never selected or
        // drawn.
        while (true) {
            i = listSelected;
            listSelected = i;
            if (listItems[i] == null) {
                listSelected = i + 1;
            } else {
                if ((listFlags & 2) == 0) {
                    int count = 0;
                    for (int j = 0; j < items.length; j++) {
                        if (items[j] != null) {
                            count++;
                        }
                    }
                    int entryHeight = getListItemHeight();
                    // Centres a short list in the area: 3 rows of 20 px in 100 px start 20 px
                    // down, while a list taller than the area starts at 0.
                    listScrollY = (listHeight - (entryHeight * count)) >> 1;
                    if (listScrollY < 0) {
                        listScrollY = 0;
                    }
                    listScrollMax = count * (-entryHeight);
                    listScrollMax += listHeight;
                }
                listFocused = -1;
                return;
            }
        }
    }

    /**
     * Unloads every icon setupListIcons loaded and drops the list data; it must follow each
     * setupListIcons so the image counts return to their earlier values. Calling drawList
     * afterward fails, because listItems is null.
     */
    public static void clearList() {
        if (listIconsA != null) {
            for (int i = 0; i < listIconsA.length; i++) {
                unloadImage(listIconsA[i]);
            }
        }
        if (listIconsB != null) {
            for (int i = 0; i < listIconsB.length; i++) {
                unloadImage(listIconsB[i]);
            }
        }
        if (listIconDefault >= 0) {
            unloadImage(listIconDefault);
        }
        listIconsA = null;
        listIconsB = null;
        listDisabled = null;
        listItems = null;
        listFont = null;
    }

    /**
     * Selects an entry and, in multi-row mode, moves the scroll so it is shown. The entry's
     * position is counted over non-null rows from the list top plus topPadding.
     */
    public static void scrollListTo(int entryIndex) {
        int currentPosition = listY + topPadding;
        int y = currentPosition;
        if ((listFlags & 2) == 0) {
            int entryHeight = getListItemHeight();
            for (int i = 0; i < entryIndex; i++) {
                if (listItems[i] != null) {
                    y += entryHeight;
                }
            }
            if (y < currentPosition) {
                listScrollY = currentPosition - y;
            } else if (y >= (currentPosition + listHeight) - entryHeight) {
                listScrollY = ((listY + listHeight) - entryHeight) - y - 1;
            }
        }
        listSelected = entryIndex;
    }

    public static void setListFocus(int entryIndex) {
        listFocused = entryIndex;
    }

    /**
     * Moves the selection on key bits 4 and 8 in single-item mode and on bits 1 and 2 in multi-row
     * mode, skipping null entries and, when enabled, disabled ones. At either end it wraps around
     * with flag 4 and otherwise keeps the earlier selection. It returns the selected index when
     * bit 16 or 32 is pressed, else -1.
     */
    public static int handleListInput(int keys, int dt) {
        int selected = listSelected;
        if ((listFlags & 2) != 0) {
            if ((keys & 4) != 0) {
                do {
                    listSelected--;
                    if (listSelected < 0) {
                        // With no wrapping the earlier selection is restored and the loop stops,
                        // so the selection never lands on a hidden entry.
                        if ((listFlags & 4) == 0) {
                            listSelected = selected;
                            break;
                        }
                        listSelected = listItems.length - 1;
                    }
                } while (listItems[listSelected] == null);
            } else if ((keys & 8) != 0) {
                do {
                    listSelected++;
                    if (listSelected >= listItems.length) {
                        if ((listFlags & 4) == 0) {
                            listSelected = selected;
                            break;
                        }
                        listSelected = 0;
                    }
                } while (listItems[listSelected] == null);
            }
        } else if ((keys & 1) != 0) {
            do {
                listSelected--;
                if (listSelected < 0) {
                    if ((listFlags & 4) == 0) {
                        listSelected = selected;
                        break;
                    }
                    listSelected = listItems.length - 1;
                }
            } while (listItems[listSelected] == null || listDisabled != null && listSkipDisabled && listDisabled[listSelected]);
        } else if ((keys & 2) != 0) {
            do {
                listSelected++;
                if (listSelected >= listItems.length) {
                    if ((listFlags & 4) == 0) {
                        listSelected = selected;
                        break;
                    }
                    listSelected = 0;
                }
            } while (listItems[listSelected] == null || listDisabled != null && listSkipDisabled && listDisabled[listSelected]);
        }
        // A confirming key returns before advanceBlink, so the blink timer does not advance on
        // that call.
        if ((keys & 32) != 0 || (keys & 16) != 0) {
            return listSelected;
        }
        advanceBlink(dt);
        return -1;
    }

    public static void setListY(int y) {
        listY = y;
    }

    /**
     * Sizes the list area to hold exactly count rows of the current list font.
     */
    public static void setVisibleItems(int count) {
        listHeight = count * getListItemHeight();
    }

    public static void setListCutoff(int limit) {
        listCutoff = limit;
    }

    /**
     * Single-item mode draws the selected entry with blinking left and right arrows when other
     * entries exist on each side. Multi-row mode draws every non-null entry, coloured by
     * selection, focus and cutoff, then slides the scroll toward the selection. The caller's clip
     * is restored at the end.
     */
    public static void drawList(Graphics g) {
        int w;
        int x1;
        boolean singleMode = (listFlags & 2) != 0;
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipW = g.getClipWidth();
        int savedClipH = g.getClipHeight();
        // The clip reaches 40 px above the list top.
        g.setClip(listX, listY - 40, listWidth, listHeight + 40);
        boolean centered = (listFlags & 1) != 0;
        if (singleMode) {
            String text = listItems[listSelected];
            int textW = stringWidth(listFont, text);
            // Arrows sit so their centre line is one arrow size above the bottom of the entry row.
            int lineY = listY + (getListItemHeight() - rowHeight);
            if (centered) {
                int centerX = listX + (listWidth / 2);
                if (listSelected <= listCutoff) {
                    drawCenteredText(g, text, centerX, listY, listItemR, listItemG, listItemB, listTextFlags);
                } else {
                    drawCenteredText(g, text, centerX, listY, listAltR, listAltG, listAltB, listTextFlags);
                }
                // x1 is the left arrow tip, one arrow size plus margin left of the centred text; w
                // is the text's right edge plus margin, and the right arrow's tip is one arrow
                // size past it.
                x1 = listX + ((listWidth - textW) >> 1);
                w = x1 + textW + margin;
                x1 += -(rowHeight + margin);
            } else {
                if (listSelected <= listCutoff) {
                    drawShadowedText(g, text, listX + rowHeight + margin, listY, listItemR, listItemG, listItemB, listTextFlags);
                } else {
                    drawShadowedText(g, text, listX + rowHeight + margin, listY, listAltR, listAltG, listAltB, listTextFlags);
                }
                x1 = listX;
                w = listX + textW + (margin << 1) + rowHeight;
            }
            // Arrows show only on the blink phase, and only toward a side that holds at least one
            // non-null entry.
            if (blinkState) {
                boolean hasPrev = false;
                boolean hasNext = false;
                int id = listSelected;
                while (id > 0) {
                    id--;
                    if (listItems[id] != null) {
                        hasPrev = true;
                        break;
                    }
                }
                int nextId = listSelected;
                while (nextId < listItems.length - 1) {
                    nextId++;
                    if (listItems[nextId] != null) {
                        hasNext = true;
                        break;
                    }
                }
                if (hasPrev) {
                    setGraphicsRgb(g, shadowR, shadowG, shadowB);
                    drawTriangle(g, x1, lineY, rowHeight, 2);
                    setGraphicsRgb(g, accentR, accentG, accentB);
                    drawTriangle(g, x1 + 1, lineY, rowHeight - 2, 2);
                }
                if (hasNext) {
                    setGraphicsRgb(g, shadowR, shadowG, shadowB);
                    drawTriangle(g, w + rowHeight, lineY, rowHeight, 3);
                    setGraphicsRgb(g, accentR, accentG, accentB);
                    drawTriangle(g, (w + rowHeight) - 1, lineY, rowHeight - 2, 3);
                }
            }
        } else {
            int y = listY + listScrollY;
            int i = 0;
            int count = listItems.length;
            int entryHeight = getListItemHeight();
            g.setFont(listFont);
            int scrollDir = 0;
            while (i < count) {
                String text = listItems[i];
                if (text != null) {
                    int r;
                    int gc;
                    int b;
                    if (i == listSelected) {
                        r = selectedR;
                        gc = selectedG;
                        b = selectedB;
                        // A selected row above the top or on or past the last full row sets the
                        // slide direction applied after drawing.
                        if (y < listY) {
                            scrollDir = 1;
                        } else if (y >= (listY + listHeight) - entryHeight) {
                            scrollDir = 2;
                        }
                    } else if (i == listFocused) {
                        r = focusR;
                        gc = focusG;
                        b = focusB;
                    } else {
                        r = listItemR;
                        gc = listItemG;
                        b = listItemB;
                    }
                    if (centered) {
                        if (i <= listCutoff) {
                            drawCenteredText(g, text, listX + (listWidth / 2), y, r, gc, b, listTextFlags);
                        } else {
                            drawCenteredText(g, text, listX + (listWidth / 2), y, listAltR, listAltG, listAltB, listTextFlags);
                        }
                    } else if (i <= listCutoff) {
                        drawShadowedText(g, text, listX, y, r, gc, b, listTextFlags);
                    } else {
                        drawShadowedText(g, text, listX, y, listAltR, listAltG, listAltB, listTextFlags);
                    }
                    y += entryHeight;
                }
                i++;
            }
            // The scroll moves half a row per frame, at least 1 px, so with 20 px rows a selection
            // comes into view 10 px per frame over several frames.
            int amount = entryHeight >> 1;
            if (amount <= 0) {
                amount = 1;
            }
            switch (scrollDir) {
                case 1:
                    listScrollY += amount;
                    break;
                case 2:
                    listScrollY -= amount;
                    break;
            }
            // This resets margin and rowHeight to 5 on every multi-row draw, so the arrows here
            // and any later menu or list drawing use that spacing.
            setItemSpacing(5, 5);
            int arrowX = (listX + listWidth) - rowHeight - 1;
            if (listScrollY < 0 && blinkState) {
                setGraphicsRgb(g, shadowR, shadowG, shadowB);
                drawTriangle(g, arrowX, listY + 1, rowHeight, 0);
                setGraphicsRgb(g, accentR, accentG, accentB);
                drawTriangle(g, arrowX, listY + 2, rowHeight - 2, 0);
            }
            // The down arrow depends on listScrollMax, which only setup sets; it shows while rows
            // remain below the area.
            if (listScrollY > listScrollMax && !blinkState) {
                setGraphicsRgb(g, shadowR, shadowG, shadowB);
                drawTriangle(g, arrowX, (listY + listHeight) - 2, rowHeight, 1);
                setGraphicsRgb(g, accentR, accentG, accentB);
                drawTriangle(g, arrowX, (listY + listHeight) - 3, rowHeight - 2, 1);
            }
        }
        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }

    /**
     * Same setup as setupListIcons without icons or disabled rows, but with alt colours and a
     * cutoff that drawList uses for entries past the cutoff index. Icon fields keep whatever
     * values they already had, and at least one entry must be non-null.
     */
    public static void setupList(String[] items, int x, int y, int w, int h, int flags, Font font, int r, int g1, int b, int altR, int altG, int altB, int style, boolean skipSoftkeys, int cutoff) {
        if (skipSoftkeys) {
            h -= Engine.getSoftkeyHeight();
        }
        listItems = items;
        listX = x;
        listY = y;
        listWidth = w;
        listHeight = h;
        listFlags = flags;
        listFont = font;
        listItemR = r;
        listItemG = g1;
        listItemB = b;
        listAltR = altR;
        listAltG = altG;
        listAltB = altB;
        listTextFlags = style;
        listCutoff = cutoff;
        int selected = 0;
        listSelected = 0;
        while (true) {
            int i = selected;
            listSelected = i;
            if (listItems[i] == null) {
                selected = i + 1;
            } else {
                if ((listFlags & 2) == 0) {
                    int count = 0;
                    for (int j = 0; j < items.length; j++) {
                        if (items[j] != null) {
                            count++;
                        }
                    }
                    int entryHeight = getListItemHeight();
                    listScrollY = (listHeight - (entryHeight * count)) >> 1;
                    if (listScrollY < 0) {
                        listScrollY = 0;
                    }
                    listScrollMax = count * (-entryHeight);
                    listScrollMax += listHeight;
                }
                listFocused = -1;
                return;
            }
        }
    }

    /**
     * Draws a list whose rows carry icons. The selected row uses listIconsA and other rows
     * listIconsB, and a disabled row takes the disabled colour and an overlay icon. Text is drawn
     * 10 px above each row's position and icons at half a font height below it. The clip is
     * exactly the list rectangle and the caller's clip is restored at the end.
     */
    public static void drawListWithIcons(Graphics g) {
        int w;
        int x1;
        boolean singleMode = (listFlags & 2) != 0;
        int savedClipX = g.getClipX();
        int savedClipY = g.getClipY();
        int savedClipW = g.getClipWidth();
        int savedClipH = g.getClipHeight();
        g.setClip(listX, listY, listWidth, listHeight);
        int y = listY + topPadding;
        boolean centered = (listFlags & 1) != 0;
        if (singleMode) {
            String text = listItems[listSelected];
            int textW = stringWidth(listFont, text);
            int lineY = listY + (getListItemHeight() - rowHeight);
            if (centered) {
                int centerX = listX + (listWidth / 2);
                if (listIconsA != null) {
                    // The icon is centred half a font height below the text top, using the font
                    // currently set on g.
                    drawSprite(g, listIconsA[listSelected], centerX, y + (fontHeight(g.getFont()) >> 1));
                }
                drawCenteredText(g, text, centerX, y, listItemR, listItemG, listItemB, listTextFlags);
                x1 = listX + ((listWidth - textW) >> 1);
                w = x1 + textW + margin;
                x1 += -(rowHeight + margin);
            } else {
                int x = listX + rowHeight + margin;
                if (listIconsA != null) {
                    drawSprite(g, listIconsA[listSelected], x, y + (fontHeight(g.getFont()) >> 1));
                }
                drawShadowedText(g, text, x, y, listItemR, listItemG, listItemB, listTextFlags);
                x1 = listX;
                w = listX + textW + (margin << 1) + rowHeight;
            }
            if (blinkState) {
                boolean hasPrev = false;
                boolean hasNext = false;
                int id = listSelected;
                while (id > 0) {
                    id--;
                    if (listItems[id] != null) {
                        hasPrev = true;
                        break;
                    }
                }
                int nextId = listSelected;
                while (nextId < listItems.length - 1) {
                    nextId++;
                    if (listItems[nextId] != null) {
                        hasNext = true;
                        break;
                    }
                }
                if (hasPrev) {
                    setGraphicsRgb(g, shadowR, shadowG, shadowB);
                    drawTriangle(g, x1, lineY, rowHeight, 2);
                    setGraphicsRgb(g, accentR, accentG, accentB);
                    drawTriangle(g, x1 + 1, lineY, rowHeight - 2, 2);
                }
                if (hasNext) {
                    setGraphicsRgb(g, shadowR, shadowG, shadowB);
                    drawTriangle(g, w + rowHeight, lineY, rowHeight, 3);
                    setGraphicsRgb(g, accentR, accentG, accentB);
                    drawTriangle(g, (w + rowHeight) - 1, lineY, rowHeight - 2, 3);
                }
            }
        } else {
            // Rows start below topPadding, and the slide-into-view test compares against that
            // padded top, not listY.
            int rowY = y + listScrollY;
            int i = 0;
            int count = listItems.length;
            int entryHeight = getListItemHeight();
            g.setFont(listFont);
            int scrollDir = 0;
            // Set when any non-selected row reaches the bottom row area; it replaces the
            // listScrollMax test used by drawList for the down arrow.
            boolean canScrollDown = false;
            while (i < count) {
                int iconId = -1;
                if (i == listSelected) {
                    if (listIconsA != null) {
                        iconId = listIconsA[i];
                    }
                } else if (listIconsB != null) {
                    iconId = listIconsB[i];
                }
                String text = listItems[i];
                if (text != null) {
                    int r;
                    int gc;
                    int b;
                    if (i == listSelected) {
                        r = selectedR;
                        gc = selectedG;
                        b = selectedB;
                        if (rowY < y) {
                            scrollDir = 1;
                        } else if (rowY >= (listY + listHeight) - entryHeight) {
                            scrollDir = 2;
                        }
                    } else {
                        // The index check above runs before the null test, so both icon arrays
                        // must have one entry per list item.
                        if (rowY >= (listY + listHeight) - entryHeight) {
                            canScrollDown = true;
                        }
                        if (i == listFocused) {
                            r = focusR;
                            gc = focusG;
                            b = focusB;
                        } else {
                            r = listItemR;
                            gc = listItemG;
                            b = listItemB;
                        }
                    }
                    if (listDisabled != null && listDisabled[i]) {
                        r = disabledR;
                        gc = disabledG;
                        b = disabledB;
                    }
                    if (centered) {
                        int centerX = listX + (listWidth / 2);
                        if (iconId >= 0) {
                            drawSprite(g, iconId, centerX, rowY + (fontHeight(g.getFont()) >> 1));
                        }
                        drawCenteredText(g, text, centerX, rowY - 10, r, gc, b, listTextFlags);
                        // The overlay icon is drawn after the text, so it covers the row text.
                        if (listDisabled != null && listDisabled[i] && listIconDefault >= 0) {
                            drawSprite(g, listIconDefault, centerX, rowY + (fontHeight(g.getFont()) >> 1));
                        }
                    } else {
                        int x = listX;
                        if (iconId >= 0) {
                            drawSprite(g, iconId, x, rowY + (fontHeight(g.getFont()) >> 1));
                        }
                        drawShadowedText(g, text, x, rowY - 10, r, gc, b, listTextFlags);
                        if (listDisabled != null && listDisabled[i] && listIconDefault >= 0) {
                            drawSprite(g, listIconDefault, x, rowY + (fontHeight(g.getFont()) >> 1));
                        }
                    }
                    rowY += entryHeight;
                }
                i++;
            }
            int amount = entryHeight >> 1;
            if (amount <= 0) {
                amount = 1;
            }
            switch (scrollDir) {
                case 1:
                    listScrollY += amount;
                    break;
                case 2:
                    listScrollY -= amount;
                    break;
            }
            int arrowX = (listX + listWidth) - rowHeight - 1;
            if (listScrollY < 0 && blinkState) {
                int arrowY = listY + 1;
                setGraphicsRgb(g, shadowR, shadowG, shadowB);
                drawTriangle(g, arrowX, arrowY, rowHeight, 0);
                setGraphicsRgb(g, accentR, accentG, accentB);
                drawTriangle(g, arrowX, arrowY + 1, rowHeight - 2, 0);
            }
            if (canScrollDown && !blinkState) {
                int arrowY = (listY + listHeight) - 2;
                setGraphicsRgb(g, shadowR, shadowG, shadowB);
                drawTriangle(g, arrowX, arrowY, rowHeight, 1);
                setGraphicsRgb(g, accentR, accentG, accentB);
                drawTriangle(g, arrowX, arrowY - 1, rowHeight - 2, 1);
            }
        }
        g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
    }

    /**
     * Fills the whole screen with one colour, which erases the previous frame.
     */
    public static void drawBackground(Graphics g, int r, int gc, int b) {
        setGraphicsRgb(g, r, gc, b);
        g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
    }

    /**
     * Record layout, 17 bytes: difficulty, unlocked level, three 4-byte settings, sound flag,
     * vibration flag, language.
     */
    public static int getSaveRecordSize() {
        return 17;
    }

    /**
     * Inverse of writeSettings; the buffer must hold at least 17 bytes. A flag byte counts as on
     * only when it equals 1.
     */
    public static void readSettings(byte[] buffer) {
        GameScreen.difficulty = buffer[0];
        GameScreen.unlockedLevel = buffer[1];
        for (int i = 0; i < 3; i++) {
            // The three integers sit at offsets 2, 6 and 10.
            settings[i] = readIntBigEndian(buffer, 2 + (i * 4));
        }
        soundEnabled = buffer[14] == 1;
        vibrateEnabled = buffer[15] == 1;
        language = buffer[16];
    }

    public static void writeSettings(byte[] buffer) {
        buffer[0] = GameScreen.difficulty;
        buffer[1] = GameScreen.unlockedLevel;
        for (int i = 0; i < 3; i++) {
            writeIntBigEndian(settings[i], buffer, 2 + (i * 4));
        }
        buffer[14] = (byte) (soundEnabled ? 1 : 0);
        buffer[15] = (byte) (vibrateEnabled ? 1 : 0);
        buffer[16] = language;
    }

    /**
     * Zeroes only the three integer settings; the other saved values are untouched.
     */
    public static void clearSettingsCounters() {
        for (int i = 0; i < 3; i++) {
            settings[i] = 0;
        }
    }

    /**
     * Stores the value most significant byte first; 300 becomes 0, 0, 1, 44. The arithmetic shift
     * spreads the sign bit, but the byte cast keeps only the low 8 bits, so negative values come
     * back unchanged.
     */
    public static void writeIntBigEndian(int value, byte[] buffer, int offset) {
        buffer[offset] = (byte) ((value & -16777216) >> 24);
        buffer[offset + 1] = (byte) ((value & 16711680) >> 16);
        buffer[offset + 2] = (byte) ((value & 65280) >> 8);
        buffer[offset + 3] = (byte) (value & 255);
    }

    /**
     * Masks each byte with 255 before shifting so a byte of 0x80 or more is not sign-extended;
     * bytes 0, 0, 1, 44 give 300.
     */
    public static int readIntBigEndian(byte[] buffer, int offset) {
        return (buffer[offset + 3] & 255) | ((buffer[offset + 2] & 255) << 8) | ((buffer[offset + 1] & 255) << 16) | ((buffer[offset] & 255) << 24);
    }
}
