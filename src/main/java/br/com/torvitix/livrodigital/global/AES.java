/*
 * Prepares the HTML and JavaScript of a digital-book page stored on the device. Text files are
 * copied, and index.html gets touch support plus editable fields. The page and its professor
 * script can also be rewritten in place for online use. insertInputs is the shared step: it turns
 * marked spots in the page into textareas, short blanks and fill-in inputs, and pre-fills each
 * from JSON stored for Global.OD_PATH in TextAreaValues, LacunasValues and CompletarValues. The
 * class also holds AES/CBC decryption of a Base64 string and of a file stream, with key and IV
 * both derived from one fixed password.
 */
package br.com.torvitix.livrodigital.global;

import android.text.TextUtils;
import android.util.Base64;

import br.com.torvitix.livrodigital.database.CompletarValues;
import br.com.torvitix.livrodigital.database.LacunasValues;
import br.com.torvitix.livrodigital.database.TextAreaValues;
import br.com.torvitix.livrodigital.database.Usuario;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;

public class AES {

    /**
     * Border color as hex digits without "#". insertInputHTML resets it to "000" and sets it from
     * each <hr> it converts, and insertCompletarHTML reads whatever was left, so it is state
     * shared between the passes of one insertInputs call.
     */
    private static String borderColor = "000";

    private static final String AES_CBC_PKCS5PADDING = "AES/CBC/PKCS5PADDING";
    /**
     * Only used to check that the runtime allows 256-bit AES keys; the key actually built is
     * always 32 bytes long.
     */
    private static final int KEY_SIZE = 256;

    private static final String password = "YOUR_AES_KEY_HERE";
    
    /**
     * Returns null when doFinal reports bad padding or a wrong block size, which is how a wrong
     * key or damaged data usually shows up; other crypto errors are wrapped in
     * IllegalStateException.
     */
    private static String decryptString(String value) {
        try {
            // Fails before any work when the runtime caps AES keys below 256 bits.
            if (Cipher.getMaxAllowedKeyLength(AES_CBC_PKCS5PADDING) < KEY_SIZE) {
                throw new IllegalStateException("Unlimited crypto files not present in this JRE");
            }
            Cipher c = Cipher.getInstance(AES_CBC_PKCS5PADDING);
            // Arrays.copyOf zero-pads or truncates the UTF-8 password bytes to 32, giving a
            // 256-bit key; the IV is the first block (16 bytes for AES) of that same key, so data
            // must have been encrypted with exactly this key and IV pair.
            byte [] keyBytes = Arrays.copyOf(AES.password.getBytes(Charset.forName("UTF-8")), 32);
            byte [] ivBytes = Arrays.copyOf(keyBytes, c.getBlockSize());
            c.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(keyBytes, "AES"),
                    new IvParameterSpec(ivBytes));
            byte[] to = value.getBytes();
            byte[] decodedString = Base64.decode(to, Base64.DEFAULT);
            byte[] decrData=c.doFinal(decodedString);
            String decrString = new String(decrData, Charset.forName("UTF-8"));
            // Skip the leading garbage up to the character before "<!"
            int j=15;
            // Only the first 30 characters are searched for "<!", so the decrypted text must be at
            // least 30 characters long or substring throws; when no "<!" appears there, j stays 15
            // and the first 15 characters are dropped.
            String lessString = decrString.substring(0, 30);
            // split("") yields one-character strings, so each position can be compared with "<"
            // and the following one with "!".
            String [] as = lessString.split("");
            for(int i = 0; i < as.length; i++){
                if(as[i].equals("<") && (i < as.length-1)){
                    if(as[i+1].equals("!")){
                        j = i-1;
                        break;
                    }
                }
            }
            return decrString.substring(j, decrString.length());
        } catch (BadPaddingException | IllegalBlockSizeException e) {
            return null;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Algorithms or unlimited crypto files not available", e);
        }
    }


    /**
     * Streams the whole input file through a CipherInputStream, which decrypts as it is read and
     * strips the padding at the end of the stream.
     */
    private static void decryptData(File inputFile, File outputFile) throws Exception {
        if (Cipher.getMaxAllowedKeyLength(AES_CBC_PKCS5PADDING) < KEY_SIZE) {
            throw new IllegalStateException("Unlimited crypto files not present in this JRE");
        }
        Cipher c = Cipher.getInstance(AES_CBC_PKCS5PADDING);
        // Same key and IV derivation as in decryptString.
        byte [] keyBytes = Arrays.copyOf(AES.password.getBytes(Charset.forName("UTF-8")), 32);
        byte [] ivBytes = Arrays.copyOf(keyBytes, c.getBlockSize());
        c.init(Cipher.DECRYPT_MODE,
                new SecretKeySpec(keyBytes, "AES"),
                new IvParameterSpec(ivBytes));
        byte[] buffer = new byte[1024];
        int length;
        boolean primeiro = true;
        FileOutputStream out = new FileOutputStream(outputFile);
        FileInputStream inputStream = new FileInputStream(inputFile);
        CipherInputStream in = new CipherInputStream(inputStream, c);
        while((length = in.read(buffer)) > 0){
            // Copies only the bytes actually read, so a short final chunk does not write stale
            // bytes left from an earlier read.
            byte[] auxBuffer = new byte[length];
            for(int i = 0; i < length; i++)
                auxBuffer[i] = buffer[i];
            // The loop ends when read returns 0 or -1; the first chunk must hold at least 16
            // bytes, because copyOfRange with a start of 16 beyond length throws
            // IllegalArgumentException.
            if(primeiro){
                // The first 16 decrypted bytes are dropped
                byte [] auxBuffer2 = Arrays.copyOfRange(auxBuffer, 16, length);
                primeiro = false;
                out.write(auxBuffer2);
            } else {
                out.write(auxBuffer);
            }
        }
        out.flush();

        in.close();
        inputStream.close();
        out.close();
    }

    /**
     * Copies one file as UTF-8 text from inputPath to outputPath. Both paths are joined directly
     * to the file name, so they need a trailing separator. Names are tested with contains, so
     * "clip.mp4.bak" counts as media too and nothing is written for it. Returns true whenever no
     * exception escapes.
     */
    public static boolean decryptFiles(String outputPath, String inputPath, File file) throws Exception {
        String fileName = file.getName();

        // Media files are left untouched; only text files are rewritten
        if(!fileName.toLowerCase().contains(".mp4") && !fileName.toLowerCase().contains(".webm") && !fileName.toLowerCase().contains(".jpg") && !fileName.toLowerCase().contains(".png") && !fileName.toLowerCase().contains(".gif") && !fileName.toLowerCase().contains(".wav") &&
                !fileName.toLowerCase().contains(".mp3") && !fileName.toLowerCase().contains(".ogg") && !fileName.toLowerCase().contains(".m4a") && !fileName.toLowerCase().contains(".DS_Store".toLowerCase())) {
            String txtText = Global.readTxtFile(inputPath, fileName, new String[0]);
            if (fileName.toLowerCase().contains("index.html")){
                // The page must contain the jquery.geral.init.js script tag, otherwise split
                // returns one piece and array[1] throws; the pattern is a regular expression, so
                // each "." in it matches any character.
                String [] array = txtText.split("<script src=\\\"jquery.geral.init.js\\\"></script>");
                txtText = array[0] + "<script src=\"jquery.geral.init.js\"></script><script src=\"jquery.ui.touch-punch.min.js\"></script>" + array[1];
                // Only index.html gets editable fields; other text files are written unchanged.
                txtText = insertInputs(txtText);
            }
            PrintWriter out = new PrintWriter(outputPath + fileName, "UTF-8");
            out.write(txtText);
            out.close();
        }
        return true;
    }

    /**
     * The textarea pass runs first because it sets borderColor, which the fill-in pass uses for
     * the underline of its inputs; each pass returns an empty string unchanged.
     */
    private static String insertInputs(String txtText){
        String text = insertInputHTML(txtText);
        text = insertLacunasHTML(text);
        text = insertCompletarHTML(text);
        return text;
    }

    /**
     * Rebuilds the fields of path + "index.html" in place. Each pass recognizes inputs written by
     * an earlier run and replaces them, so repeated calls still give one field per blank with the
     * current stored answers. Write errors are printed, not thrown.
     */
    public static void updateInputs(String path){
        String text = Global.readTxtFile(path, "index.html", new String[0]);
        text = insertInputs(text);
        try {
            PrintWriter out = new PrintWriter(path + "index.html", "UTF-8");
            out.write(text);
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns relative references in path + "index.html" into absolute ones under domain and
     * rewrites the file; does nothing when domain or indexPath is null.
     */
    public static void updateHeadersOnline(String path, String domain, String indexPath){
        if(domain == null || indexPath == null)
            return;
        String text = Global.readTxtFile(path, "index.html", new String[0]);
        // Removes every "index.html", leaving the directory part, e.g. "livros/3/index.html"
        // becomes "livros/3/".
        indexPath = indexPath.replace("index.html", "");
        List<String> list = new ArrayList<String>(Arrays.asList(text.split("\n")));
        // Drops the first line that loads jquery.professor.init.js; the break right after remove
        // keeps the for-each loop from throwing ConcurrentModificationException.
        for(String s: list){
            if(s.contains("jquery.professor.init.js")){
                list.remove(s);
                break;
            }
        }
        text = TextUtils.join("\n", list);
        // Defines a global path to the page's image folder right after the title; each call adds
        // one more such script.
        text = text.replace("</title>", "</title>\n" + "\t<script>var path = \"" + domain + indexPath + "resources/image/" +"\"</script>");
        // Runs are replaced longest first: with "../../.." first, "../../../../../../lib" would
        // become domain + "/android/" + domain + "/android/lib" instead of domain +
        // "/android/lib".
        text = text.replace("../../../../../..", domain + "/android");
        text = text.replace("../../../../..", domain + "/android");
        text = text.replace("../../../..", domain + "/android");
        text = text.replace("../../..", domain + "/android");
        // Runs before the src="resources/ rule, so an image at src="resources/a.png" gets the
        // prefix once and no longer matches the later pattern.
        text = text.replace("<img src=\"",  "<img src=\"" + domain + indexPath);
        text = text.replace("src=\"resources/", "src=\"" + domain + indexPath + "resources/");
        // Three spacing variants of the caminho assignment all end up as one absolute image path.
        text = text.replace("var caminho=\"resources/image/\"", "var caminho = \"" + domain + indexPath + "resources/image/\"");
        text = text.replace("var caminho= \"resources/image/\"", "var caminho = \"" + domain + indexPath + "resources/image/\"");
        text = text.replace("var caminho = \"resources/image/\"", "var caminho = \"" + domain + indexPath + "resources/image/\"");
        // Two-element arrays in any of the three listed orders are rewritten so both entries point
        // at the image folder.
        text = text.replace("[\"resources/\", \"resources/image/\"]", "[\"" + domain + indexPath + "resources/image/\",\"" + domain + indexPath + "resources/image/\"]");
        text = text.replace("[\"resources/image/\", \"resources/\"]", "[\"" + domain + indexPath + "resources/image/\",\"" + domain + indexPath + "resources/image/\"]");
        text = text.replace("[\"resources/image/\", \"resources/image/\"]", "[\"" + domain + indexPath + "resources/image/\",\"" + domain + indexPath + "resources/image/\"]");

        // Fields are regenerated after the rewrite, so the online copy also shows the stored
        // answers.
        text = insertInputs(text);

        try {
            PrintWriter out = new PrintWriter(path + "index.html", "UTF-8");
            out.write(text);
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the text of jquery.professor.init.js under path, or null when path is null.
     */
    public static String getProfJS(String path){
        if(path != null)
            return Global.readTxtFile(path, "jquery.professor.init.js", new String[0]);
        return null;
    }

    /**
     * Any user type other than "Aluno" or "Responsável" gives true. Only the exact text "var
     * professor = false;" is replaced, so once true is written, later calls leave the file as it
     * is; a null user changes nothing.
     */
    public static void updateProfOnline(String path, Usuario usuario){
        if(usuario == null)
            return;
        String text = Global.readTxtFile(path, "jquery.professor.init.js", new String[0]);
        Boolean professor = false;
        if(!usuario.tipo.equals("Aluno") && !usuario.tipo.equals("Responsável"))
            professor = true;
        text = text.replace("var professor = false;", "var professor = " + professor + ";");

        try {
            PrintWriter out = new PrintWriter(path + "jquery.professor.init.js", "UTF-8");
            out.write(text);
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits the page at every ">" and rebuilds it piece by piece. count numbers existing and
     * newly generated textareas in page order and picks the stored answer for each.
     */
    private static String insertInputHTML(String txtText){
        if(txtText.equals(""))
            return txtText;
        String [] array = txtText.split(">");
        int index = -1;
        int count = 0;
        float margin = 0F;
        borderColor = "000";
        String newText = "";
        for(int i = 0; i < array.length-1; i++){
            if(array[i].contains("<textarea rows=\"5\" id=")){
                String columnText = "";
                // Answers are a JSON array whose element n is an object with key "n", e.g.
                // [{"0":"a"},{"1":"b"}] gives "b" to the second field; no record, bad JSON or a
                // missing entry leaves the field empty.
                TextAreaValues textAreaValues = TextAreaValues.getByPath(Global.OD_PATH);
                if(textAreaValues != null){
                    JSONArray jsonArray = null;
                    try {
                        jsonArray = new JSONArray(textAreaValues.jsonValue);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if(jsonArray != null){
                        for(int j = 0; j < jsonArray.length(); j++){
                            if(j == count){
                                try {
                                    columnText = jsonArray.getJSONObject(j).getString(String.valueOf(j));
                                    break;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                // The next piece holds the old content and its closing tag. Replacing it with
                // "</textarea" makes the next iteration write only the closing tag, so the stored
                // answer takes the old content's place.
                array[i+1] =  "</textarea";
                newText += array[i] + ">" + columnText;
                count++;
            } else if(array[i].contains("<hr align=\"center\" size=\"1\" color")){
                // An <hr> directly following the previous one is skipped
                if(index != i) {
                    index = i+1;
                    // The color is the text between the first "#" and the next quote, e.g.
                    // color="#3a7bd5" gives 3a7bd5; without "#" the previous color is kept.
                    String [] p = array[i].split("#");
                    if(p.length > 1) {
                        borderColor = p[1].split("\"")[0];
                    }
                    p = array[i].split("margin:");
                    if(p.length > 1){
                        String [] auxP = p[1].split(" ");
                        // Walking from the last token down, the first token containing "em" is
                        // assigned last and wins: "margin: 1em 0 0 2em" gives 1.0. margin is not
                        // reset between <hr> tags, so an <hr> without a margin reuses the earlier
                        // value.
                        for(int j = auxP.length-1; j > -1; j--){
                            if(auxP[j].contains("em")){
                                margin = Float.parseFloat(auxP[j].split("em")[0]);
                            }
                        }
                    }

                    String columnText = "";
                    TextAreaValues textAreaValues = TextAreaValues.getByPath(Global.OD_PATH);
                    if(textAreaValues != null){
                        JSONArray jsonArray = null;
                        try {
                            jsonArray = new JSONArray(textAreaValues.jsonValue);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if(jsonArray != null){
                            for(int j = 0; j < jsonArray.length(); j++){
                                if(j == count){
                                    try {
                                        columnText = jsonArray.getJSONObject(j).getString(String.valueOf(j));
                                        break;
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    // Stored answers mark line breaks as "&enter", which become newlines again
                    // here.
                    columnText = columnText.replaceAll("&enter", "\n");
                    // The width leaves room for the left margin plus 1em: margin 2 gives
                    // "calc(100% - 3.0em)" and a left margin of 2.0em.
                    array[i] = "<textarea rows=\"5\" id=\""+count+"\" style=\"font-family: Helvetica; resize: none; width: calc(100% - " + (1F + margin) + "em); border: 2px solid #"+ borderColor +"; margin: 1em 0 0em " + margin + "em; font-size: 1.0em; color: #777; padding: 0.5em; font-style: italic;\">" + columnText + "</textarea>";
                    newText += array[i] + "<p style=\"font-size: 14px; width: calc(100% - 3em); margin: 0em 0 2em 2em; text-align: right; color: #"+ borderColor +";\">Campo Editável</p>";
                    count++;
                } else {
                    // Moving index on as well means a run of adjacent <hr> tags yields a single
                    // field, and none of those <hr> tags is written.
                    index = i+1;
                }
            } else {
                newText += array[i] + ">";
            }
        }
        return newText;
    }

    /**
     * Each piece after a split point gets a three-character input numbered in page order and
     * pre-filled from LacunasValues, in the same JSON form as the textareas. Everything before the
     * piece's first ")" is replaced, which also removes an input written earlier. A piece with no
     * ")" makes substring(-1) throw.
     */
    private static String insertLacunasHTML(String txtText){
        if(txtText.equals(""))
            return txtText;
        // The "(" is escaped because the pattern is a regular expression; text before the first
        // span is kept as is.
        String [] array = txtText.split("<span class=\"colunaInput\">\\(");
        int index = 0;
        String newText = array[0];
        for(int i = 1; i < array.length; i++){
            String columnText = "";
            LacunasValues lacunasValues = LacunasValues.getByPath(Global.OD_PATH);
            if(lacunasValues != null){
                JSONArray jsonArray = null;
                try {
                    jsonArray = new JSONArray(lacunasValues.jsonValue);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(jsonArray != null){
                    for(int j = 0; j < jsonArray.length(); j++){
                        if(j == index){
                            try {
                                columnText = jsonArray.getJSONObject(j).getString(String.valueOf(j));
                                break;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            newText += "<span class=\"colunaInput\">(";
            newText += "<input type=\"text\" id=\"" + index + "\" name=\"lac\" size=\"3\" maxlength=\"3\" value=\"" + columnText + "\" style=\"font-style: italic; outline: 0; text-align: center; text-decoration: none; border-bottom: 0px;\">";
            int blankEnd = array[i].indexOf(")");
            newText += array[i].substring(blankEnd);
            index++;
        }
        return newText;
    }
    
    private static String insertCompletarHTML(String txtText){
        if(txtText.equals(""))
            return txtText;
        // A blank is the span's underscores or, on a page already gone through, the input written below
        String [] array = txtText.split("<span class=\"textoInput\">(?=_|<input type=\"text\" id=\"\\d+\" name=\"compl\")");
        int index = 0;
        String newText = array[0];
        for(int i = 1; i < array.length; i++){
            String columnText = "";
            CompletarValues completarValues = CompletarValues.getByPath(Global.OD_PATH);
            if(completarValues != null){
                JSONArray jsonArray = null;
                try {
                    jsonArray = new JSONArray(completarValues.jsonValue);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(jsonArray != null){
                    for(int j = 0; j < jsonArray.length(); j++){
                        if(j == index){
                            try {
                                columnText = jsonArray.getJSONObject(j).getString(String.valueOf(j));
                                break;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            boolean filled = array[i].startsWith("<input");
            String inputEnd = "margin-bottom: 7px;\">";
            // For an empty blank, blankEnd is the count of underscores before the next tag, e.g.
            // "____</span>" gives 4. For an earlier input, blankEnd lies just past its closing
            // margin-bottom: 7px;"> so that whole input is replaced.
            int blankEnd = filled ? array[i].indexOf(inputEnd) + inputEnd.length() : array[i].indexOf("<");
            // The input is as wide as the blank's underscores, and keeps that width
            String size = filled ? array[i].substring(array[i].indexOf("size=\"") + 6, array[i].indexOf("\" value=")) : String.valueOf(blankEnd);
            // The underline uses borderColor as left by insertInputHTML in the same insertInputs
            // call, and the value comes from CompletarValues, indexed like the other fields.
            newText += "<span class=\"textoInput\"><input type=\"text\" id=\"" + index + "\" name=\"compl\" size=\"" + size +"\" value=\"" + columnText + "\" style=\"font-style: italic; outline: 0; text-align: center; text-decoration: none; border-bottom: 2px solid #"+ borderColor +"; padding-bottom: 0px; margin-bottom: 7px;\">";
            newText += array[i].substring(blankEnd);
            index++;
        }
        return newText;
    }
    
}
