/*
 * Static helpers for the app: bundled fonts, device and app identity, string cleanup, filtered
 * text-file reading, zip unpacking with a path check on entries, subject-name-to-icon lookup,
 * splitting the web view height into screen-sized cells, and keys and flags kept in one private
 * preferences file. Mutable static fields hold shared state. LOCATION is the prefix the
 * deleteOldcontent methods put before folder names. screenHeight and webViewHeight feed the cell
 * methods, so they must be set before those methods give useful results.
 */
package br.com.torvitix.livrodigital.global;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import br.com.torvitix.livrodigital.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.Normalizer;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public class Global {

    /**
     * Read once, when the class loads, from the device clock. apiLivro and ldEnvironment are built
     * from it then, so they keep that year for the rest of the process.
     */
    final public static String ldYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));

    /**
     * Starts empty. deleteOldcontent joins it to the type with no separator, so it must end with
     * one, or type must start with one.
     */
    public static String LOCATION = "";
    public static String OD_PATH = "";

    public static final String AMAZON_SERVER = "https://cdn.learning.example";

    public static String[] userEnsino;
    public static String[] userEnsinoCapas;

    //ENDPOINTS
    public static final String apiLogin = "https://apis.learning.example/";
    public static final String apiLivro = "https://api" + ldYear + ".book.learning.example/";

    public static final String ldEnvironment = "Conteudo_SAE_" + ldYear;


    // SCREEN DIMENSIONS
    public static int screenPosX = 0;
    public static int screenPosY = 0;
    /**
     * Divisor in getCellNumber and getLastCellSize. A value of 0 makes getCellNumber return 0 and
     * makes getLastCellSize throw ArithmeticException.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int webViewWidth = 0;
    public static int webViewHeight = 0;

    /**
     * Each call loads a new Typeface from the assets. Any style outside the five named ones falls
     * back to Regular. A null style throws NullPointerException, because switch on a String
     * dereferences it.
     */
    public static Typeface getFont(Activity activity, String style) {

        Typeface font;

        switch (style) {
            case "bold":
                font = Typeface.createFromAsset(activity.getAssets(),  "RobotoCondensed-Bold.ttf");
                break;
            case "bolditalic":
                font = Typeface.createFromAsset(activity.getAssets(), "RobotoCondensed-BoldItalic.ttf");
                break;
            case "italic":
                font = Typeface.createFromAsset(activity.getAssets(), "RobotoCondensed-Italic.ttf");
                break;
            case "light":
                font = Typeface.createFromAsset(activity.getAssets(), "RobotoCondensed-Light.ttf");
                break;
            case "lightitalic":
                font = Typeface.createFromAsset(activity.getAssets(), "RobotoCondensed-LightItalic.ttf");
                break;
            case "regular":
                font = Typeface.createFromAsset(activity.getAssets(), "RobotoCondensed-Regular.ttf");
                break;
            default:
                font = Typeface.createFromAsset(activity.getAssets(), "RobotoCondensed-Regular.ttf");
        }

        return font;
    }

    public static String getDeviceId(Activity activity) {

        // Reads ANDROID_ID through the application context, so the activity itself is not held by
        // the lookup.
        return Settings.Secure.getString(activity.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceName() {

        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the brand when the model already starts with it. Manufacturer
        // "motorola" with model "moto g" gives "Motorola moto g". A model "Nokia 3" from
        // manufacturer "Nokia" gives just "Nokia 3".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    public static String getVersionName(Context context) {

        String version = "";

        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // A missing package gives an empty string rather than null, so callers can concatenate
            // the result directly.
            version = "";
        }

        return version;
    }

    public static void deleteFiles(String filePath) {

        if (new File(filePath).exists()) {

            // Path passed as a single argument so spaces in it are not split
            String[] command = {"rm", "-r", filePath};

            Runtime runtime = Runtime.getRuntime();

            try {
                runtime.exec(command);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static String capitalize(String str) {

        if (TextUtils.isEmpty(str)) {
            return str;
        }

        char[] arr = str.toCharArray();
        boolean capitalizeNext = true;

        String phrase = "";
        for (char c : arr) {
            // The flag clears only on a letter, so leading digits don't use it up. "4k tv" becomes
            // "4K Tv". Whitespace re-arms the flag for the next letter.
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase += c;
        }

        return phrase;
    }

    public static String normalizeString(String s) {

        // NFD splits an accented letter into its base letter and a combining mark, and the regex
        // then drops every non-ASCII char. "Matemática" becomes "Matematica", while letters with
        // no ASCII base vanish entirely.
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]","");
    }

    public static String getObject(JSONObject json, String object) {

        String result = "";

        // Any exception, such as a missing key or a null json, gives an empty string. Callers
        // cannot tell a missing key from an empty value.
        try { result = json.getString(object); } catch (Exception e) {
           result = "";
        }

        return result;
    }

    public static String formatText(String text) {

        // Also maps the literal text "null", which can come from stringifying a JSON null, to an
        // empty string.
        if (text == null || text.equals("null")) {
            text = "";
        }

        return text;
    }

    /**
     * Builds the file from a folder and a name. filters must not be null, since its length is read
     * for every line.
     */
    public static String readTxtFile(String path, String fileName, String[] filters) {

        File txtFile = new File(path, fileName);
        StringBuilder text = new StringBuilder();

        try {
            BufferedReader br = new BufferedReader(new FileReader(txtFile));
            String line;

            while ((line = br.readLine()) != null) {

                if (filters.length > 0) {
                    for (int i = 0; i < filters.length; i++) {
                        // A line is kept when it contains any filter. The break stops a line that
                        // matches several filters from being appended more than once.
                        if (line.contains(filters[i])) {
                            text.append(line);
                            text.append('\n');
                            break;
                        }
                    }
                } else {
                    text.append(line);
                    text.append('\n');
                }
            }

            br.close();

        } catch (IOException e) {
            // On a read error the text gathered so far is still returned, so a partial result and
            // a complete one look the same to the caller.
            e.printStackTrace();
        }

        return text.toString();
    }

    /**
     * Varargs version taking a full path. Calling it with no filters passes an empty array, which
     * keeps every line.
     */
    public static String readTxtFile(String filePath, String... filters) {

        File txtFile = new File(filePath);
        StringBuilder text = new StringBuilder();

        try {
            BufferedReader br = new BufferedReader(new FileReader(txtFile));
            String line;

            while ((line = br.readLine()) != null) {

                if (filters.length > 0) {
                    for (int i = 0; i < filters.length; i++) {
                        if (line.contains(filters[i])) {
                            text.append(line);
                            text.append('\n');
                            break;
                        }
                    }
                } else {
                    text.append(line);
                    text.append('\n');
                }
            }

            br.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return text.toString();
    }

    public static void eraseFiles(String location) {

        try {

            File f = new File(location);

            // File.delete reports failure by returning false, not by throwing. A missing file or a
            // non-empty folder is left as is, with nothing printed.
            f.delete();

        } catch (Exception e) {

            e.printStackTrace();
        }
    }
    public static boolean unpackZip(String zipFile, String location) {

        // Any IOException, including one from canonicalizing a path in isWithinFolder, ends the
        // whole unpack and returns false. Files already written stay on disk.
        try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)))) {
            ZipEntry ze = null;

            byte[] buffer = new byte[1024];

            while ((ze = zin.getNextEntry()) != null) {

                String fileName = ze.getName();

                // Entries from macOS metadata and entries that would resolve outside location are
                // skipped silently. The method can return true even when some entries were not
                // written.
                if (!(fileName.contains("DS_Store") || fileName.contains("MACOSX")) && isWithinFolder(location, fileName)){

                    if(ze.isDirectory()) {
                        File folder = new File(location +fileName);
                        folder.mkdirs();
                    } else {

                        // An entry may come without entries for its folders.
                        new File(location + "/" + fileName).getParentFile().mkdirs();
                        try (FileOutputStream fout = new FileOutputStream(location + "/" + fileName)) {
                            for (int c = zin.read(buffer); c != -1; c = zin.read(buffer)) {
                                fout.write(buffer, 0, c);
                            }
                        }
                        // Closed only after a file entry. For skipped and directory entries,
                        // getNextEntry closes the current entry itself.
                        zin.closeEntry();
                    }
                }
            }

        } catch(IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Resolves both paths canonically, so ".." segments and symlinks are followed before
     * comparing. With location "/data/books" and entry "../x", the target is "/data/x", which
     * fails the prefix test.
     */
    private static boolean isWithinFolder(String location, String entryName) throws IOException {

        File base = new File(location).getCanonicalFile();
        String basePath = base.getPath();
        String targetPath = new File(base, entryName).getCanonicalPath();
        // The trailing separator stops a sibling such as "/data/books2/a" from passing as inside
        // "/data/books". The equals test accepts an entry that resolves to the base itself.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;

        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }

    public static int getMapIcon(String name) {

        Map<String, Integer> icons = new HashMap<String, Integer>();

        icons.put("Arte", R.drawable.arte);
        icons.put("Ciências", R.drawable.ciencias);
        icons.put("Filosofia", R.drawable.filosofia);
        icons.put("Geografia", R.drawable.geografia);
        icons.put("História", R.drawable.historia);
        icons.put("Matemática", R.drawable.matematica);
        icons.put("Biologia", R.drawable.biologia);
        icons.put("Espanhol", R.drawable.espanhol);
        icons.put("Inglês", R.drawable.ingles);
        icons.put("Português", R.drawable.lingua_portuguesa);
        icons.put("Química", R.drawable.quimica);
        icons.put("Educação Física", R.drawable.educacao_fisica);
        icons.put("Física", R.drawable.fisica);
        icons.put("Sociologia", R.drawable.sociologia);
        icons.put("Redação", R.drawable.redacao);
        icons.put("Literatura", R.drawable.literatura);
        icons.put("Educação Financeira", R.drawable.educacao_financeira);
        icons.put("Mudanças Climáticas", R.drawable.mudancas_climaticas);
        icons.put("Turma", R.drawable.turma);

        //Check if the name contains any text from the Map's list; the longest such text wins
        String found = "";
        for (Map.Entry<String, Integer> entry : icons.entrySet()) {

            // Taking the longest contained key makes the result independent of HashMap iteration
            // order whenever the longest key is unique. For "Educação Física 9º ano", both
            // "Física" and "Educação Física" match, and the longer key wins.
            if (name.contains(entry.getKey()) && entry.getKey().length() > found.length()) {

                found = entry.getKey();
            }
        }

        // A name matching no key falls back to the Turma icon.
        return icons.get(found.isEmpty() ? "Turma" : found);
    }

    public static String getNameIcon(String name) {

        Map<String, Integer> icons = new HashMap<String, Integer>();

        icons.put("Turma", R.drawable.turma);
        icons.put("Arte", R.drawable.arte);
        icons.put("Ciências", R.drawable.ciencias);
        icons.put("Filosofia", R.drawable.filosofia);
        icons.put("Geografia", R.drawable.geografia);
        icons.put("História", R.drawable.historia);
        icons.put("Matemática", R.drawable.matematica);
        icons.put("Biologia", R.drawable.biologia);
        icons.put("Espanhol", R.drawable.espanhol);
        icons.put("Inglês", R.drawable.ingles);
        icons.put("Português", R.drawable.lingua_portuguesa);
        icons.put("Química", R.drawable.quimica);
        icons.put("Física", R.drawable.fisica);
        icons.put("Sociologia", R.drawable.sociologia);
        // Shorter than "Educação Física". A name such as "Educação Física" therefore resolves to
        // "Educação", because it is longer than "Física". "Educação Financeira" still wins for its
        // own full name.
        icons.put("Educação", R.drawable.educacao_fisica);
        icons.put("Redação", R.drawable.redacao);
        icons.put("Literatura", R.drawable.literatura);
        icons.put("Educação Financeira", R.drawable.educacao_financeira);
        icons.put("Mudanças Climáticas", R.drawable.mudancas_climaticas);

        //Check if the name contains any text from the Map's list; the longest such text wins
        String found = "";
        for (Map.Entry<String, Integer> entry : icons.entrySet()) {

            if (name.contains(entry.getKey()) && entry.getKey().length() > found.length()) {
                found = entry.getKey();
            }
        }

        // Returns the matched key text, not a resource id, and an empty string when nothing
        // matches. There is no Turma fallback here unless the name contains "Turma".
        return found;
    }

    public static int getCellNumber() {

        int cellNumber = 0;

        if (screenHeight != 0) {
            // A partial last screen counts as a cell. A webViewHeight of 2500 over a screenHeight
            // of 1000 gives 2 + 1 = 3. An exact 3000 over 1000 gives 4, with getLastCellSize
            // returning 0.
            cellNumber = (webViewHeight / screenHeight) + 1;
        }

        return cellNumber;
    }

    public static int getLastCellSize() {

        // Height of the partial last cell. 2500 % 1000 gives 500.
        return webViewHeight % screenHeight;
    }

    public static void saveKey(Activity activity, String key, String value) {

        // Every preference method here uses this same private file name. A key written by saveKey
        // is read back by loadValue and removed by deleteGeralVersion or deleteTimestamp.
        SharedPreferences sp = activity.getSharedPreferences("LivroDigitalPreferences", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // read right after this call already sees the new value.
        editor.apply();
    }

    public static void saveShow(Activity activity, String key, boolean value) {

        SharedPreferences sp = activity.getSharedPreferences("LivroDigitalPreferences", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static String loadValue(Activity activity, String key) {

        SharedPreferences sp = activity.getSharedPreferences("LivroDigitalPreferences", Activity.MODE_PRIVATE);

        // An absent key gives an empty string, the same as a stored empty value.
        return sp.getString(key, "");
    }

    public static boolean loadShow(Activity activity, String key) {

        SharedPreferences sp = activity.getSharedPreferences("LivroDigitalPreferences", Activity.MODE_PRIVATE);

        // An absent flag reads as false.
        return sp.getBoolean(key, false);
    }

    public static void deleteGeralVersion(Activity activity) {

        SharedPreferences sp = activity.getSharedPreferences("LivroDigitalPreferences", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("geralVersion");
        editor.apply();
    }

    public static void deleteOldcontent(String type) {

        File folder = new File(Global.LOCATION + type);
        File[] files = folder.listFiles();

        if (files != null) {

            if (files.length > 0) {

                // Deletes only direct children. A subfolder that still has contents fails to
                // delete and stays.
                for (File file : files)
                    file.delete();
            }
        }
    }

    public static void deleteTempContent(String path) {

        File folder = new File(path);
        File[] files = folder.listFiles();

        if (files != null) {
            if (files.length > 0) {

                for (File file : files) {
                    file.delete();
                }
            }
        }

        // Removing the folder itself succeeds only if every child was deleted first. A subfolder
        // that was not empty keeps it in place.
        folder.delete();
    }

    public static void deleteOldcontent(String type, int cellNr) {

        // Clears the cells after the current one, keeping the current cell
        for (int i = cellNr + 1; i < cellNr + 10; i++) {

            File folder = new File(Global.LOCATION + type + "/" + i);
            File[] files = folder.listFiles();

            if (files != null) {
                if (files.length > 0) {

                    for (File file : files) {
                        file.delete();
                    }
                }
            }
        }

        // Apagando livros antigos
        for (int i = cellNr - 1; i > cellNr - 10; i--) {

            File folder = new File(Global.LOCATION + type + "/" + i);
            File[] files = folder.listFiles();

            if (files != null) {
                if (files.length > 0) {

                    for (File file : files) {
                        file.delete();
                    }
                }
            }
        }
    }

    public static void saveTimestamp(Activity activity, String key, String value) {

        // Any key is accepted, but getTimestamp and deleteTimestamp only act on the key
        // "timestamp".
        saveKey(activity, key, value);
    }

    public static String getTimestamp(Activity activity) {

        return loadValue(activity, "timestamp");
    }

    public static void deleteTimestamp(Activity activity) {

        SharedPreferences sp = activity.getSharedPreferences("LivroDigitalPreferences", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("timestamp");
        editor.apply();
    }
}
