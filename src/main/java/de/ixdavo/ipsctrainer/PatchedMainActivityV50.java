/*
 * Extends the main activity with shooter portraits, a shooter management screen with a letter
 * filter, a card layout for result dialogs and a per-shooter flag that excludes a shooter from the
 * overall statistics. Each portrait is stored as a 128 × 128 JPEG in a files subfolder named after
 * PHOTO_PREFS. A JSON map under that same preference name links each trimmed, lower-cased shooter
 * name to its file. The photo dialog records the pending shooter in photoShooter before the camera
 * or gallery starts, and the activity result is saved under that name. Pressing any portrait view
 * attaches an enlarged overlay, which dispatchTouchEvent, onBackPressed or the overlay's own touch
 * listener removes again. After each shell build, autocomplete fields that hold shooter names get
 * an adapter with portraits.
 */
package de.ixdavo.ipsctrainer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class PatchedMainActivityV50 extends PatchedMainActivityV46 {
    /**
     * Request codes for the gallery and camera intents, checked again when the result arrives.
     * They must differ from CLUB_LOGO_REQUEST, because the logo branch is tested first and returns
     * before the photo branch is reached.
     */
    private static final int PICK_PHOTO = 5050;
    private static final int TAKE_PHOTO = 5051;
    /**
     * Serves both as the SharedPreferences file that holds the name-to-file JSON map and as the
     * name of the folder under getFilesDir() that holds the JPEG files.
     */
    private static final String PHOTO_PREFS = "shooter_portraits";
    /**
     * Points at the preview in the most recently opened photo dialog, so that a saved photo can be
     * shown there at once. It is replaced each time that dialog opens.
     */
    private ImageView photoPreview;
    private AlertDialog photoDialog;
    /**
     * Names the shooter that the next camera or gallery result belongs to. While it is null, photo
     * results are dropped. It is never cleared, so later picks keep writing to the same shooter
     * until another photo dialog opens.
     */
    private String photoShooter;
    /**
     * Is non-null exactly while an enlarged portrait is attached. The touch dispatch and the back
     * handling both check this field first.
     */
    private View portraitOverlay;
    /**
     * Is null to list every shooter; otherwise it holds one letter from A to Z that was set by the
     * alphabet bar. It lives only as long as this instance and is not written to the saved state.
     */
    String shooterFilterLetter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any Throwable from the parent start-up goes to showFatalStartupError, which writes a
        // crash log, offers it for sharing and finishes the activity. The restore below still runs
        // afterwards.
        try { super.onCreate(savedInstanceState); } catch (Throwable t) { showFatalStartupError(t); }
        // The shooter whose photo the camera or gallery is taking survives a recreation.
        if (savedInstanceState != null) photoShooter = savedInstanceState.getString("photo_shooter");
    }

    /**
     * photoShooter is written on every save, even when it is null, so on restore getString returns
     * exactly what was pending, null included.
     */
    @Override protected void onSaveInstanceState(Bundle out) { super.onSaveInstanceState(out); out.putString("photo_shooter", photoShooter); }

    @Override
    void shell(String title) {
        // The base screen is built first. The callers add their cards after shell returns, so the
        // portrait enhancement cannot run inline.
        super.shell(title);
        // The content root can be null, and then no field is enhanced for this screen.
        final View root = findViewById(android.R.id.content);
        if (root != null) {
            // Two delayed passes, at 120 ms and at 500 ms, catch fields that are added late. A
            // field tagged by the first pass is skipped by the second, so running twice does no
            // harm.
            root.postDelayed(new Runnable() { public void run() { enhanceShooterSelectors(root); } }, 120);
            root.postDelayed(new Runnable() { public void run() { enhanceShooterSelectors(root); } }, 500);
        }
    }

    @Override
    void showShooterManagement() {
        stopTimer();
        shell(tr("SCHÜTZEN VERWALTEN", "MANAGE SHOOTERS", "GÉRER LES TIREURS", "GESTIONAR TIRADORES"));
        TextView h = text(tr("Gespeicherte Schützen", "Saved shooters", "Tireurs enregistrés", "Tiradores guardados"), 22, true); TextView s = text(tr("Porträts erleichtern die Zuordnung im Verein. Fotos werden automatisch klein und platzsparend gespeichert.", "Portraits make identification easier. Photos are stored automatically in a compact size.", "Les portraits facilitent l’identification. Les photos sont enregistrées automatiquement en petit format.", "Los retratos facilitan la identificación. Las fotos se guardan automáticamente en tamaño reducido."), 14, false);
        Button add = button(tr("Neuen Schützen anlegen", "Add shooter", "Ajouter un tireur", "Añadir tirador"));
        add.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { showCreateShooterDialog(); } });
        card(h, s, add);
        // The list is sorted on a copy, so the order of the shared shooters list stays as it is.
        ArrayList<String> sorted = new ArrayList<String>(shooters);
        Collections.sort(sorted, String.CASE_INSENSITIVE_ORDER);
        // With no shooters the screen ends after a notice card, and no alphabet bar is built.
        if (sorted.isEmpty()) { card(text(tr("Noch keine Schützen gespeichert", "No shooters saved yet", "Aucun tireur enregistré", "Aún no hay tiradores guardados"), 18, true)); return; }
        // The bar is built from the full list, not the filtered one, so every letter that has a
        // name stays clickable while a filter is active.
        card(buildAlphabetBar(sorted));
        for (String shooter : sorted) {
            // The filter compares only the first character, ignoring case. For example, filter "M"
            // keeps both "Max" and "müller". Names that are empty or that start outside A to Z
            // (such as "Ömer") can match no bar letter, so they appear only when no filter is set.
            if (shooterFilterLetter != null && (shooter.isEmpty() || !Character.toString(shooter.charAt(0)).equalsIgnoreCase(shooterFilterLetter))) continue;
            addShooterCard(shooter);
        }
    }

    private void addShooterCard(final String name) {
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
        // The portrait is a square of 54 dp. Pressing it opens the full-size overlay.
        row.addView(portraitView(name, 54), new LinearLayout.LayoutParams(dp(54), dp(54)));
        // A width of 0 with weight 1 lets the name take all the width left next to the portrait.
        TextView labelText = text(name, 19, true); LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); labelLp.setMargins(dp(12), 0, 0, 0); row.addView(labelText, labelLp);
        TextView countText = text(shooterResultCount(name) + tr(" Ergebnisse", " results", " résultats", " resultados"), 14, false);
        Button photo = button(hasPhoto(name) ? tr("Foto ändern", "Change photo", "Changer la photo", "Cambiar foto") : tr("Foto hinzufügen", "Add photo", "Ajouter une photo", "Añadir foto"));
        Button select = button(tr("Schütze auswählen", "Select shooter", "Sélectionner le tireur", "Seleccionar tirador"));
        GradientDrawable d = new GradientDrawable(); d.setColor(Color.rgb(39,142,73)); d.setCornerRadius(dp(12)); select.setBackground(d); select.setTextSize(17); select.setMinHeight(dp(64));
        Button rename = button(tr("Umbenennen", "Rename", "Renommer", "Renombrar"));
        Button merge = button(tr("Zusammenführen", "Merge", "Fusionner", "Combinar"));
        Button del = button(tr("Schützen löschen", "Delete shooter", "Supprimer le tireur", "Eliminar tirador"));
        photo.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { showPhotoDialog(name); } });
        // The choice reaches the home screen only through the preference key
        // "pending_selected_shooter", because showHome takes no argument.
        select.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { prefs.edit().putString("pending_selected_shooter", name).apply(); showHome(); } });
        // Renaming goes through the wrapper that watches the list, so the stored portrait follows
        // the new name.
        rename.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { showRenameWithPhotoMigration(name); } });
        merge.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { showMergeShooter(name); } });
        del.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { confirmDelete(name); } });
        final CheckBox excludeBox = new CheckBox(this);
        excludeBox.setText(tr("Von Gesamtstatistik ausschließen", "Exclude from overall statistics", "Ne pas inclure dans les statistiques globales", "No incluir en las estadísticas generales"));
        excludeBox.setTextColor(((MainActivity) this).NAVY);
        // The stored state is set before the listener is attached, so building the card does not
        // fire the listener or open the confirmation dialog.
        excludeBox.setChecked(isExcludedFromStats(name));
        excludeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
            // Unticking removes the flag at once, without asking.
            if (!isChecked) { setExcludedFromStats(name, isChecked); return; }
            // Ticking asks first, and the dialog cannot be cancelled, so the user must choose.
            // Both buttons get an ExcludeConfirmListener: the positive one stores the flag, and
            // the negative one unticks the box, which calls this listener again with false and
            // removes the key. If the dialog cannot be shown, the box is unticked.
            try { new AlertDialog.Builder(PatchedMainActivityV50.this).setTitle("Von Gesamtstatistik ausschließen?").setMessage("Wenn dieses Häkchen gesetzt ist, wird dieser Schütze nicht in der Gesamtstatistik (Analyse) gelistet. Seine gespeicherten Ergebnisse bleiben davon unberührt und werden wieder eingeschlossen, sobald das Häkchen entfernt wird.").setPositiveButton("Ausschließen", new ExcludeConfirmListener(PatchedMainActivityV50.this, name, cb)).setNegativeButton("Abbrechen", new ExcludeConfirmListener(PatchedMainActivityV50.this, name, cb)).setCancelable(false).show(); } catch (Throwable t) { cb.setChecked(false); }
        }});
        Button mergeMail = button(tr("E-Mail & Versand", "Email & sending", "E-mail et envoi", "Correo y envío")); mergeMail.setOnClickListener(new V50MailButtonListener(this, name));
        // The card shows, from top to bottom, the header row, the result count, the select button,
        // two button pairs, the mail button and the exclusion checkbox.
        card(row, countText, select, twoButtons(photo, rename), twoButtons(merge, del), mergeMail, excludeBox);
    }

    /**
     * Equal weights split the row in half. The inner margins of 4 dp each leave a gap of 8 dp
     * between the two buttons.
     */
    private LinearLayout twoButtons(Button a, Button b) { LinearLayout r=new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL); LinearLayout.LayoutParams p1=new LinearLayout.LayoutParams(0, dp(52),1); LinearLayout.LayoutParams p2=new LinearLayout.LayoutParams(0, dp(52),1); p1.setMargins(0,0,dp(4),0); p2.setMargins(dp(4),0,0,0); r.addView(a,p1); r.addView(b,p2); return r; }
    /**
     * The positive button is given a new listener in onShow, because the default listener would
     * close the dialog even for an empty name. Here an empty, trimmed name only sets an error and
     * keeps the dialog open. A name that matchingShooter already finds is not added a second time,
     * yet the dialog still closes and the list is rebuilt.
     */
    private void showCreateShooterDialog() { final EditText name=new EditText(this); name.setHint(tr("Name des neuen Schützen", "New shooter name", "Nom du nouveau tireur", "Nombre del nuevo tirador")); name.setSingleLine(true); LinearLayout c=new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setPadding(dp(20),dp(6),dp(20),0); c.addView(name, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(56))); c.addView(text(tr("Nach dem Anlegen kann das Profilfoto in der Schützenverwaltung hinzugefügt werden.", "After adding the shooter, take a portrait or choose one from the gallery.", "Après l’ajout, prenez un portrait ou choisissez-en un dans la galerie.", "Después de añadirlo, toma un retrato o elige uno de la galería."), 14,false)); final AlertDialog dialog=new AlertDialog.Builder(this).setTitle(tr("Neuer Schütze", "New shooter", "Nouveau tireur", "Nuevo tirador")).setView(c).setNegativeButton(tr("Abbrechen", "Cancel", "Annuler", "Cancelar"), null).setPositiveButton(tr("Anlegen", "Add", "Ajouter", "Añadir"), null).create(); dialog.setOnShowListener(new DialogInterface.OnShowListener(){public void onShow(DialogInterface d){dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener(){public void onClick(View v){String n=name.getText().toString().trim();if(n.isEmpty()){name.setError(tr("Bitte Namen eingeben", "Enter a name", "Saisissez un nom", "Introduce un nombre"));return;}if(matchingShooter(n)==null){shooters.add(n);persist();}dialog.dismiss();showShooterManagement();}});}}); dialog.show(); }
    /**
     * photoShooter is set before anything else, so a camera or gallery result from this dialog is
     * saved to this shooter. The remove button appears only when a map entry exists. Both closing
     * buttons rebuild the management screen, so the photo button label and the portraits show the
     * new state.
     */
    private void showPhotoDialog(final String shooter) { photoShooter=shooter; LinearLayout c=new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setGravity(Gravity.CENTER_HORIZONTAL); c.setPadding(dp(18),dp(8),dp(18),0); photoPreview=portraitView(shooter, 112); c.addView(photoPreview,new LinearLayout.LayoutParams(dp(112),dp(112))); TextView help=text(tr("Das Porträt wird automatisch quadratisch zugeschnitten und auf 128 × 128 Pixel verkleinert.", "The portrait is cropped to a square and reduced to 128 × 128 pixels automatically.", "Le portrait est recadré en carré et réduit automatiquement à 128 × 128 pixels.", "El retrato se recorta en cuadrado y se reduce automáticamente a 128 × 128 píxeles."), 13,false); help.setGravity(Gravity.CENTER); c.addView(help); Button camera=button(tr("Foto aufnehmen", "Take photo", "Prendre une photo", "Tomar foto")); Button gallery=button(tr("Aus Galerie auswählen", "Choose from gallery", "Choisir dans la galerie", "Elegir de la galería")); c.addView(camera,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(52))); c.addView(gallery,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(52))); camera.setOnClickListener(new View.OnClickListener(){public void onClick(View v){openCamera();}}); gallery.setOnClickListener(new View.OnClickListener(){public void onClick(View v){openGallery();}}); AlertDialog.Builder b=new AlertDialog.Builder(this).setTitle(shooter).setView(c).setPositiveButton(tr("Fertig", "Done", "Terminé", "Listo"), new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int w){showShooterManagement();}}); if(hasPhoto(shooter)) b.setNeutralButton(tr("Foto entfernen", "Remove photo", "Supprimer la photo", "Eliminar foto"), new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int w){deletePhoto(shooter);showShooterManagement();}}); photoDialog=b.create(); photoDialog.show(); }
    /**
     * The gallery uses ACTION_OPEN_DOCUMENT limited to images, and that result is decoded from its
     * URI. The camera intent passes no output URI, so its result carries only the small bitmap in
     * the "data" extra. Without an app that can take the intent, the camera button only shows a
     * toast.
     */
    private void openGallery(){Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT);i.addCategory(Intent.CATEGORY_OPENABLE);i.setType("image/*");startActivityForResult(i,PICK_PHOTO);}    private void openCamera(){Intent i=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);if(i.resolveActivity(getPackageManager())==null){Toast.makeText(this,tr("Keine Kamera-App gefunden","No camera app found","Aucune application appareil photo","No se encontró una cámara"),Toast.LENGTH_SHORT).show();return;}startActivityForResult(i,TAKE_PHOTO);}

    // Request code 5052 is the club logo picker.
    @Override protected void onActivityResult(int requestCode,int result,Intent data){super.onActivityResult(requestCode,result,data);if(result!=RESULT_OK)return;if(requestCode==CLUB_LOGO_REQUEST && data!=null && data.getData()!=null){try{Bitmap logo=decodeScaled(data.getData()); if(logo!=null){saveClubLogo(logo); if(clubLogoPreview!=null) clubLogoPreview.setImageBitmap(loadClubLogo()); toast("Vereinslogo gespeichert");} else toast("Logo konnte nicht geladen werden");}catch(Exception e){toast("Logo konnte nicht gespeichert werden");}return;}if(photoShooter==null)return;try{Bitmap picture=null;if(requestCode==TAKE_PHOTO&&data!=null){Object extra=data.getExtras()==null?null:data.getExtras().get("data");if(extra instanceof Bitmap)picture=(Bitmap)extra;}else if(requestCode==PICK_PHOTO&&data!=null&&data.getData()!=null) picture=decodeScaled(data.getData());if(picture!=null){savePhoto(photoShooter,picture);if(photoPreview!=null)photoPreview.setImageBitmap(loadPhoto(photoShooter));Toast.makeText(this,tr("Foto gespeichert","Photo saved","Photo enregistrée","Foto guardada"),Toast.LENGTH_SHORT).show();}}catch(Exception e){Toast.makeText(this,tr("Foto konnte nicht verarbeitet werden","Photo could not be processed","Impossible de traiter la photo","No se pudo procesar la foto"),Toast.LENGTH_LONG).show();}}
    /**
     * Decodes in two passes. The first pass reads only the bounds, and because it consumes the
     * stream, the URI is opened again for the real decode. The sample size doubles while either
     * side divided by it exceeds 640. For example, 4000 × 3000 gives 2000, 1000 and then 500 ×
     * 375, so the sample is 8. If the bounds are unknown (-1), the sample stays 1.
     */
    private Bitmap decodeScaled(Uri uri)throws Exception{InputStream in=getContentResolver().openInputStream(uri);BitmapFactory.Options bounds=new BitmapFactory.Options();bounds.inJustDecodeBounds=true;BitmapFactory.decodeStream(in,null,bounds);if(in!=null)in.close();int sample=1;int max=640;while(bounds.outWidth/sample>max||bounds.outHeight/sample>max)sample*=2;BitmapFactory.Options o=new BitmapFactory.Options();o.inSampleSize=sample;in=getContentResolver().openInputStream(uri);Bitmap b=BitmapFactory.decodeStream(in,null,o);if(in!=null)in.close();return b;}
    /**
     * The name is lower-cased before hashing, so names that differ only in case get the same file,
     * and a new photo overwrites the old one.
     */
    private String photoFileName(String shooter){return "portrait_"+Integer.toHexString(shooter.toLowerCase(Locale.ROOT).hashCode())+".jpg";}
    /**
     * Crops a centred square, then scales it down. For example, 640 × 480 gives a side of 480 and
     * an x offset of 80, and the square is then scaled to 128 × 128 and stored as JPEG at quality
     * 72. The map entry is written only after the file. createBitmap may return the source when
     * the crop covers it whole, so the intermediate bitmaps are recycled only when they are
     * distinct objects.
     */
    private void savePhoto(String shooter,Bitmap source)throws Exception{int side=Math.min(source.getWidth(),source.getHeight());Bitmap square=Bitmap.createBitmap(source,(source.getWidth()-side)/2,(source.getHeight()-side)/2,side,side);Bitmap small=Bitmap.createScaledBitmap(square,128,128,true);File dir=new File(getFilesDir(),PHOTO_PREFS);if(!dir.exists())dir.mkdirs();String file=photoFileName(shooter);FileOutputStream out=new FileOutputStream(new File(dir,file));small.compress(Bitmap.CompressFormat.JPEG,72,out);out.close();JSONObject map=photoMap();map.put(photoKey(shooter),file);savePhotoMap(map);if(square!=source)square.recycle();if(small!=square)small.recycle();}
    /**
     * A mapped file is decoded straight from disk. The placeholder is returned only when there is
     * no map entry or an exception is thrown.
     */
    private Bitmap loadPhoto(String shooter){try{JSONObject map=photoMap();String file=map.optString(photoKey(shooter),"");if(!file.isEmpty()){return BitmapFactory.decodeFile(new File(new File(getFilesDir(),PHOTO_PREFS),file).getAbsolutePath());}}catch(Exception ignored){}return placeholderBitmap(128);}
    /**
     * Checks only the map entry, not whether the file still exists.
     */
    private boolean hasPhoto(String shooter){try{return !photoMap().optString(photoKey(shooter),"").isEmpty();}catch(Exception e){return false;}}
    /**
     * A missing or unparsable map is read as empty, so the next save writes a fresh map.
     */
    private JSONObject photoMap(){try{return new JSONObject(getSharedPreferences(PHOTO_PREFS,MODE_PRIVATE).getString("map","{}"));}catch(Exception e){return new JSONObject();}}
    private void savePhotoMap(JSONObject map){getSharedPreferences(PHOTO_PREFS,MODE_PRIVATE).edit().putString("map",map.toString()).apply();}
    /**
     * The key is the trimmed, lower-cased name. deletePhoto removes the file and then the map
     * entry, and any exception leaves both as they were at that point without a message.
     */
    private String photoKey(String shooter){return shooter.trim().toLowerCase(Locale.ROOT);}private void deletePhoto(String shooter){try{JSONObject map=photoMap();String file=map.optString(photoKey(shooter),"");if(!file.isEmpty())new File(new File(getFilesDir(),PHOTO_PREFS),file).delete();map.remove(photoKey(shooter));savePhotoMap(map);}catch(Exception ignored){}}
    /**
     * The map entry moves and the file is renamed after the new name, so a later shooter with the
     * old name gets a file of his own.
     */
    private void migratePhoto(String oldName,String newName){try{JSONObject map=photoMap();String file=map.optString(photoKey(oldName),"");if(!file.isEmpty()){File dir=new File(getFilesDir(),PHOTO_PREFS);String moved=photoFileName(newName);if(new File(dir,file).renameTo(new File(dir,moved)))file=moved;map.remove(photoKey(oldName));map.put(photoKey(newName),file);savePhotoMap(map);}}catch(Exception ignored){}}
    /**
     * The rename dialog gives no callback, so after 1.2 s the list is compared with a snapshot. If
     * the old name is gone, the first new name is taken as the renamed one and the photo moves to
     * it. While the dialog is still open, the check waits another 1.2 s.
     */
    private void showRenameWithPhotoMigration(final String oldName){final ArrayList<String> before=new ArrayList<String>(shooters);final AlertDialog dialog=showRenameShooter(oldName);final View root=findViewById(android.R.id.content);if(root!=null)root.postDelayed(new Runnable(){public void run(){if(dialog.isShowing()){root.postDelayed(this,1200);return;}if(matchingShooter(oldName)==null){for(String name:shooters)if(!containsIgnoreCase(before,name)){migratePhoto(oldName,name);break;}}}},1200);}
    /**
     * A linear scan that ignores case. The rename watcher uses it to find the one name that is not
     * in its snapshot.
     */
    private boolean containsIgnoreCase(ArrayList<String> list,String name){for(String x:list)if(x.equalsIgnoreCase(name))return true;return false;}
    /**
     * Runs only after confirmation. It removes the list entry, the mail data and the portrait, and
     * then calls persist once before rebuilding the screen.
     */
    private void confirmDelete(final String shooter){new AlertDialog.Builder(this).setTitle(tr("Schützen löschen?", "Delete shooter?", "Supprimer le tireur ?", "¿Eliminar tirador?")).setMessage(shooter).setNegativeButton(tr("Abbrechen", "Cancel", "Annuler", "Cancelar"),null).setPositiveButton(tr("Löschen", "Delete", "Supprimer", "Eliminar"),new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int w){removeShooterEntry(shooter);removeShooterMail(shooter);deletePhoto(shooter);persist();showShooterManagement();}}).show();}

    /**
     * In the activity's window the touch listener returns false so clicks still reach parent
     * views. In another window, such as a dialog, whose touches the activity never sees, it takes
     * the press.
     * The press opens the full-size overlay and lifting the finger closes it.
     */
    public ImageView portraitView(final String shooter,int dpSize){ImageView image=new ImageView(this);image.setScaleType(ImageView.ScaleType.CENTER_CROP);image.setImageBitmap(loadPhoto(shooter));image.setBackground(round(Color.rgb(229,215,185),Color.rgb(242,112,0)));image.setClipToOutline(true);image.setContentDescription(shooter);image.setOnTouchListener(new View.OnTouchListener(){public boolean onTouch(View v,MotionEvent e){switch(e.getAction()){case MotionEvent.ACTION_DOWN:showPortraitOverlay(shooter,v);return v.getRootView()!=getWindow().getDecorView();case MotionEvent.ACTION_UP:case MotionEvent.ACTION_CANCEL:hidePortraitOverlay();return false;default:return false;}}});return image;}
    /**
     * The oval background, with a stroke of 2 dp, also gives the outline that setClipToOutline
     * uses, so portraits are drawn clipped to a circle.
     */
    private Drawable round(int fill,int stroke){GradientDrawable d=new GradientDrawable();d.setShape(GradientDrawable.OVAL);d.setColor(fill);d.setStroke(dp(2),stroke);return d;}
    /**
     * Draws a head and shoulders from fractions of the size. At 128, the head is centred at (64,
     * 46) with a radius of about 24, and the body oval runs from y ≈ 74 to ≈ 132, so its bottom is
     * cut off at the bitmap edge.
     */
    private Bitmap placeholderBitmap(int size){Bitmap b=Bitmap.createBitmap(size,size,Bitmap.Config.ARGB_8888);Canvas c=new Canvas(b);c.drawColor(Color.rgb(229,215,185));Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);p.setColor(Color.rgb(73,82,90));c.drawCircle(size*.5f,size*.36f,size*.19f,p);c.drawOval(new RectF(size*.22f,size*.58f,size*.78f,size*1.03f),p);return b;}
    /**
     * The "portrait-enhanced" tag makes each field get the new adapter once. Any earlier item
     * listener is called first, and then the chosen name's portrait is shown. The adapter holds a
     * sorted snapshot, so names added later appear only after a new screen is built. Any Throwable
     * is swallowed, and the field then stays as the base screen built it.
     */
    private void enhanceShooterSelectors(final View root){try{if(shooters==null||shooters.isEmpty())return;ArrayList<AutoCompleteTextView> fields=new ArrayList<AutoCompleteTextView>();collectAutoFields(root,fields);for(final AutoCompleteTextView field:fields){if("portrait-enhanced".equals(field.getTag()))continue;if(!looksLikeShooterField(field))continue;final AdapterView.OnItemClickListener previous=field.getOnItemClickListener();ArrayList<String> sorted=new ArrayList<String>(shooters);Collections.sort(sorted,String.CASE_INSENSITIVE_ORDER);field.setAdapter(new PortraitAdapter(sorted));field.setThreshold(0);field.setTag("portrait-enhanced");applyFieldPortrait(field,field.getText().toString());field.setOnItemClickListener(new AdapterView.OnItemClickListener(){public void onItemClick(AdapterView<?> parent,View view,int position,long id){if(previous!=null)previous.onItemClick(parent,view,position,id);applyFieldPortrait(field,String.valueOf(parent.getItemAtPosition(position)));}});}}catch(Throwable ignored){}}
    /**
     * A field counts as a shooter field if its hint contains one of the four language stems or is
     * exactly "name". Otherwise, it counts if its current text already matches a saved shooter.
     */
    private boolean looksLikeShooterField(AutoCompleteTextView field){CharSequence hint=field.getHint();String h=hint==null?"":hint.toString().toLowerCase(Locale.ROOT);if(h.contains("schütz")||h.contains("shooter")||h.contains("tireur")||h.contains("tirador")||h.equals("name"))return true; return matchingShooter(field.getText().toString())!=null;}
    /**
     * Depth-first search of the whole view tree; found fields are appended in drawing order.
     */
    private void collectAutoFields(View v,ArrayList<AutoCompleteTextView> out){if(v instanceof AutoCompleteTextView)out.add((AutoCompleteTextView)v);if(v instanceof ViewGroup){ViewGroup g=(ViewGroup)v;for(int i=0;i<g.getChildCount();i++)collectAutoFields(g.getChildAt(i),out);}}
    /**
     * Text that matches no shooter clears every compound drawable. setCompoundDrawables uses the
     * drawable's own bounds, so setBounds to 36 dp is needed for the icon to appear. circular
     * clips the centred square of the source to a circle, so a 128 × 128 portrait keeps its size.
     */
    private void applyFieldPortrait(AutoCompleteTextView field,String shooter){if(matchingShooter(shooter)==null){field.setCompoundDrawables(null,null,null,null);return;}Bitmap b=circular(loadPhoto(shooter));BitmapDrawable d=new BitmapDrawable(getResources(),b);d.setBounds(0,0,dp(36),dp(36));field.setCompoundDrawablePadding(dp(8));field.setCompoundDrawables(d,null,null,null);}    private Bitmap circular(Bitmap source){if(source==null)return null;int size=Math.min(source.getWidth(),source.getHeight());Bitmap out=Bitmap.createBitmap(size,size,Bitmap.Config.ARGB_8888);Canvas c=new Canvas(out);Path p=new Path();p.addCircle(size/2f,size/2f,size/2f,Path.Direction.CW);c.clipPath(p);c.drawBitmap(source,new Rect((source.getWidth()-size)/2,(source.getHeight()-size)/2,(source.getWidth()+size)/2,(source.getHeight()+size)/2),new Rect(0,0,size,size),new Paint(Paint.ANTI_ALIAS_FLAG));return out;}
    /**
     * The language is read from preferences on every call and matched by prefix, so "en-GB"
     * selects English. A missing value or any other language falls back to German.
     */
    private String language(){return getSharedPreferences("ipsc_language_preferences",MODE_PRIVATE).getString("selected_language","de");}private String tr(String de,String en,String fr,String es){String l=language();if(l.startsWith("en"))return en;if(l.startsWith("fr"))return fr;if(l.startsWith("es"))return es;return de;}
    /**
     * Each step has its own try: a failed log write still leads to the share chooser, and a failed
     * chooser still calls finish. If the stack trace cannot be built, the report keeps the fixed
     * fallback text. openFileOutput with MODE_PRIVATE replaces the log, so only the latest crash
     * is kept.
     */
    private void showFatalStartupError(Throwable error){String report="Fehlerbericht (Startabsturz) konnte nicht erstellt werden.";try{java.io.StringWriter sw=new java.io.StringWriter();error.printStackTrace(new java.io.PrintWriter(sw));String stamp=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.GERMANY).format(new Date());report="Bullet Score IPSC – Absturz beim Programmstart\n"+stamp+"\n\n"+sw.toString();FileOutputStream out=openFileOutput("bullet-score-ipsc-crash.log",MODE_PRIVATE);out.write(report.getBytes("UTF-8"));out.close();}catch(Throwable ignored){}try{Toast.makeText(this,"Start fehlgeschlagen – Fehlerbericht wird zum Teilen geöffnet",Toast.LENGTH_LONG).show();Intent share=new Intent(Intent.ACTION_SEND);share.setType("text/plain");share.putExtra(Intent.EXTRA_SUBJECT,"Bullet Score IPSC – Fehlerbericht (Start)");share.putExtra(Intent.EXTRA_TEXT,report);startActivity(Intent.createChooser(share,"Fehlerbericht teilen"));}catch(Throwable ignored){}try{finish();}catch(Throwable ignored){}}

    /**
     * Known tiers get fixed letters and colours. The longer labels "NS" and "PEN" get smaller text
     * so that they fit the 22 dp circle. Any other tier shows its first character, or "?" when it
     * is empty.
     */
    private TextView badgeFor(String tier) { TextView b = new TextView(this); b.setGravity(Gravity.CENTER); b.setTextColor(0xFFFFFFFF); b.setTypeface(null, Typeface.BOLD); GradientDrawable bg = new GradientDrawable(); bg.setShape(GradientDrawable.OVAL); if ("Alpha".equals(tier)) { b.setText("A"); b.setTextSize(11); bg.setColor(Color.rgb(39, 142, 73)); } else if ("Charlie".equals(tier)) { b.setText("C"); b.setTextSize(11); bg.setColor(Color.rgb(224, 116, 20)); } else if ("Delta".equals(tier)) { b.setText("D"); b.setTextSize(11); bg.setColor(Color.rgb(196, 90, 17)); } else if ("Miss".equals(tier)) { b.setText("M"); b.setTextSize(11); bg.setColor(Color.rgb(198, 40, 40)); } else if ("No-Shoot".equals(tier)) { b.setText("NS"); b.setTextSize(8); bg.setColor(Color.rgb(140, 140, 140)); } else if ("Procedural".equals(tier)) { b.setText("PEN"); b.setTextSize(7); bg.setColor(Color.rgb(120, 20, 20)); } else { b.setText(!tier.isEmpty() ? tier.substring(0, 1) : "?"); b.setTextSize(11); bg.setColor(Color.rgb(140, 140, 140)); } b.setBackground(bg); return b; }
    private LinearLayout.LayoutParams badgeParams() { int sz = dp(22); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(sz, sz); lp.setMargins(0, 0, dp(4), 0); return lp; }
    /**
     * Expects at least four entries: the name, a time that gets " s" appended, and two values
     * shown as they are. The three cells have empty labels.
     */
    private View bestOfDayTable(String[] best) { LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); GradientDrawable bg = new GradientDrawable(); bg.setColor(Color.rgb(248, 246, 240)); bg.setStroke(dp(1), Color.rgb(224, 214, 196)); bg.setCornerRadius(dp(8)); box.setBackground(bg); box.setPadding(dp(10), dp(8), dp(10), dp(8)); LinearLayout header = new LinearLayout(this); header.setOrientation(LinearLayout.HORIZONTAL); TextView trophy = new TextView(this); trophy.setText("Tagesbester:"); trophy.setTextSize(13); trophy.setTypeface(null, Typeface.BOLD); trophy.setTextColor(Color.rgb(224, 116, 20)); header.addView(trophy); TextView name = new TextView(this); name.setText(best[0]); name.setTextSize(13); name.setTypeface(null, Typeface.BOLD); name.setTextColor(Color.rgb(18, 38, 63)); LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); np.setMargins(dp(4), 0, 0, 0); header.addView(name, np); box.addView(header); LinearLayout stats = new LinearLayout(this); stats.setOrientation(LinearLayout.HORIZONTAL); stats.addView(statCell("", best[1] + " s", false), statCellParams()); stats.addView(statCell("", best[2], false), statCellParams()); stats.addView(statCell("", best[3], false), statCellParams()); LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); sp.setMargins(0, dp(6), 0, 0); box.addView(stats, sp); return box; }
    /**
     * Marks the letters A to Z that start at least one name after upper-casing, so a name starting
     * with "Ä" marks none. The letters are split 13 and 13 over two rows, and "show all" is added
     * to the end of the second row. Only marked letters are clickable. The active letter, captured
     * when the bar is built, is drawn green. Each click sets or clears the filter and rebuilds the
     * whole screen.
     */
    private LinearLayout buildAlphabetBar(ArrayList<String> shooters) { boolean[] used = new boolean[26]; for (String s : shooters) { if (!s.isEmpty()) { char c = Character.toUpperCase(s.charAt(0)); if (c >= 'A' && c <= 'Z') used[c - 'A'] = true; } } final String active = shooterFilterLetter; LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); LinearLayout row1 = new LinearLayout(this); row1.setOrientation(LinearLayout.HORIZONTAL); LinearLayout row2 = new LinearLayout(this); row2.setOrientation(LinearLayout.HORIZONTAL); for (int i = 0; i < 26; i++) { final String letter = Character.toString((char) ('A' + i)); boolean hasAny = used[i]; boolean sel = letter.equalsIgnoreCase(active); TextView t = new TextView(this); t.setText(letter); t.setGravity(Gravity.CENTER); t.setTextSize(13); t.setTypeface(null, Typeface.BOLD); GradientDrawable c = new GradientDrawable(); c.setCornerRadius(dp(6)); if (sel) { c.setColor(Color.rgb(39, 142, 73)); t.setTextColor(0xFFFFFFFF); } else if (hasAny) { c.setColor(Color.rgb(226, 104, 24)); t.setTextColor(0xFFFFFFFF); } else { c.setColor(Color.rgb(210, 210, 210)); t.setTextColor(Color.rgb(150, 150, 150)); } t.setBackground(c); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(30), 1); lp.setMargins(dp(1), dp(1), dp(1), dp(1)); if (hasAny) { t.setClickable(true); t.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { shooterFilterLetter = letter; showShooterManagement(); } }); } (i < 13 ? row1 : row2).addView(t, lp); } box.addView(row1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); LinearLayout.LayoutParams r2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); r2.setMargins(0, dp(2), 0, 0); box.addView(row2, r2); Button all = button(tr("Alle anzeigen", "Show all", "Tout afficher", "Mostrar todos")); all.setTextSize(13); all.setMinHeight(dp(30)); all.setPadding(dp(6), 0, dp(6), 0); all.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { shooterFilterLetter = null; showShooterManagement(); } }); LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); ap.setMargins(dp(6), 0, 0, 0); row2.addView(all, ap); return box; }
    /**
     * The heading is always shown; the reason line is added only when the trimmed "dqReason" is
     * not empty.
     */
    private View buildDqBanner(JSONObject r) { LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); GradientDrawable bg = new GradientDrawable(); bg.setColor(Color.rgb(248, 215, 215)); bg.setStroke(dp(1), Color.rgb(198, 40, 40)); bg.setCornerRadius(dp(10)); box.setBackground(bg); box.setPadding(dp(10), dp(8), dp(10), dp(8)); TextView head = new TextView(this); head.setText("\u26a0 Lauf ung\u00fcltig"); head.setTextSize(15); head.setTypeface(null, Typeface.BOLD); head.setTextColor(Color.rgb(122, 20, 20)); box.addView(head); String reason = r.optString("dqReason", "").trim(); if (!reason.isEmpty()) { TextView rt = new TextView(this); rt.setText(reason); rt.setTextSize(13); rt.setTextColor(Color.rgb(122, 20, 20)); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); lp.setMargins(0, dp(2), 0, 0); box.addView(rt, lp); } return box; }
    /**
     * The time cell gets the best-time badge when the saved summary contains "Bestzeit". If
     * "points" is missing, it falls back to max(0, rawPoints). When the two differ, both are
     * shown; for example, points 0 and raw -12 display "0 (-12)".
     */
    private View buildStatsCard(JSONObject r, String savedSummary) { LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.HORIZONTAL); GradientDrawable bg = new GradientDrawable(); bg.setColor(Color.rgb(248, 246, 240)); bg.setStroke(dp(1), Color.rgb(224, 214, 196)); bg.setCornerRadius(dp(10)); box.setBackground(bg); box.setPadding(dp(10), dp(8), dp(10), dp(8)); boolean best = savedSummary.contains("Bestzeit"); String t = fmt(r.optDouble("time")); box.addView(statCell("Zeit", t + " s", best), statCellParams()); int raw = r.optInt("rawPoints"); int points = r.optInt("points", Math.max(0, raw)); String pointsVal = points == raw ? String.valueOf(points) : points + " (" + raw + ")"; box.addView(statCell("Punkte", pointsVal, false), statCellParams()); box.addView(statCell("Hit Factor", fmt(r.optDouble("hf")), false), statCellParams()); return box; }
    /**
     * Returns null when no steel targets are recorded, so the caller adds no row. It then draws
     * one green dot per hit and after that one red dot per miss, whatever the target count is.
     */
    private View buildSteelRow(JSONObject r) { int steelN = r.optInt("steelTargets", 0); if (steelN <= 0) return null; int hits = r.optInt("steelHits", 0); int misses = r.optInt("steelMisses", 0); LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); GradientDrawable bg = new GradientDrawable(); bg.setColor(Color.rgb(248, 246, 240)); bg.setStroke(dp(1), Color.rgb(224, 214, 196)); bg.setCornerRadius(dp(10)); row.setBackground(bg); row.setPadding(dp(10), dp(6), dp(10), dp(6)); TextView lbl = new TextView(this); lbl.setText("Stahl:"); lbl.setTextSize(11); lbl.setTypeface(null, Typeface.BOLD); lbl.setTextColor(Color.rgb(107, 100, 85)); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); lp.setMargins(0, 0, dp(6), 0); row.addView(lbl, lp); for (int i = 0; i < hits; i++) { View dot = steelDot(true); LinearLayout.LayoutParams dp0 = new LinearLayout.LayoutParams(dp(18), dp(18)); dp0.setMargins(dp(3), 0, dp(3), 0); row.addView(dot, dp0); } for (int i = 0; i < misses; i++) { View dot = steelDot(false); LinearLayout.LayoutParams dp0 = new LinearLayout.LayoutParams(dp(18), dp(18)); dp0.setMargins(dp(3), 0, dp(3), 0); row.addView(dot, dp0); } return row; }
    /**
     * Parses the readable target text line by line as "label: badges". Lines without ": " are
     * skipped, and only rows after the first get a top margin. A null text or the no-scoring text
     * returns null.
     */
    private View buildTargetBadgesCard(JSONObject r) { String rows = PatchedMainActivity.readableTargets(r); if (rows == null || "Keine Trefferwertung".equals(rows)) return null; LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); GradientDrawable bg = new GradientDrawable(); bg.setColor(Color.rgb(248, 246, 240)); bg.setStroke(dp(1), Color.rgb(224, 214, 196)); bg.setCornerRadius(dp(10)); box.setBackground(bg); box.setPadding(dp(10), dp(6), dp(10), dp(6)); String[] lines = rows.split("\n"); boolean first = true; for (String line : lines) { int idx = line.indexOf(": "); if (idx < 0) continue; LinearLayout row = targetRow(line.substring(0, idx), line.substring(idx + 2)); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); if (!first) { lp.setMargins(0, dp(4), 0, 0); } box.addView(row, lp); first = false; } return box; }
    private LinearLayout statCell(String label, String value, boolean isBest) { LinearLayout cell = new LinearLayout(this); cell.setOrientation(LinearLayout.VERTICAL); cell.setGravity(Gravity.CENTER_HORIZONTAL); TextView l = new TextView(this); l.setText(label); l.setTextSize(10); l.setTypeface(null, Typeface.BOLD); l.setTextColor(Color.rgb(138, 130, 114)); l.setGravity(Gravity.CENTER_HORIZONTAL); cell.addView(l); TextView v = new TextView(this); v.setText(value); v.setTextSize(16); v.setTypeface(null, Typeface.BOLD); v.setTextColor(Color.rgb(18, 38, 63)); v.setGravity(Gravity.CENTER_HORIZONTAL); cell.addView(v); if (isBest) { TextView badge = new TextView(this); badge.setText("Bestzeit"); badge.setTextSize(9); badge.setTypeface(null, Typeface.BOLD); badge.setTextColor(0xFFFFFFFF); badge.setPadding(dp(6), dp(1), dp(6), dp(1)); GradientDrawable bbg = new GradientDrawable(); bbg.setColor(Color.rgb(39, 142, 73)); bbg.setCornerRadius(dp(20)); badge.setBackground(bbg); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); lp.setMargins(0, dp(2), 0, 0); cell.addView(badge, lp); } return cell; }
    private static LinearLayout.LayoutParams statCellParams() { LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT); lp.weight = 1; return lp; }
    private View steelDot(boolean hit) { View v = new View(this); GradientDrawable d = new GradientDrawable(); d.setShape(GradientDrawable.OVAL); d.setColor(hit ? Color.rgb(39, 142, 73) : Color.rgb(198, 40, 40)); v.setBackground(d); return v; }
    /**
     * Splits the badge text on " + ", keeping empty parts. The first part is split again on " · "
     * into one badge per tier, unless it is the en-dash placeholder; each later part becomes a
     * single badge. For example, "Alpha · Charlie + Procedural" gives A, C and PEN. The fixed
     * label width of 58 dp lines up the badges of all rows.
     */
    private LinearLayout targetRow(String shot, String badgesCsv) { LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); TextView lbl = new TextView(this); lbl.setText(shot); lbl.setTextSize(11); lbl.setTypeface(null, Typeface.BOLD); lbl.setTextColor(Color.rgb(107, 100, 85)); row.addView(lbl, new LinearLayout.LayoutParams(dp(58), ViewGroup.LayoutParams.WRAP_CONTENT)); LinearLayout holder = new LinearLayout(this); holder.setOrientation(LinearLayout.HORIZONTAL); String[] parts = badgesCsv.split(" \\+ ", -1); boolean isOne = true; for (String part : parts) { if (isOne) { if (!"\u2013".equals(part)) { String[] inner = part.split(" \u00b7 ", -1); for (String tier : inner) holder.addView(badgeFor(tier), badgeParams()); } } else { holder.addView(badgeFor(part), badgeParams()); } isOne = false; } row.addView(holder, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); return row; }

    /**
     * Works only once the dialog's message view exists, so it must be called after the dialog has
     * been created. Otherwise, and for a blank shooter, it returns without changes. It empties and
     * hides the message and inserts the new layout at the message's index. A valid run shows the
     * target, steel, stats and best-of-day cards, while a disqualified run shows only the banner.
     * Precision mode, the default, plots each "hitCoords" entry that has a comma after its first
     * character. Otherwise, zone shares use a+c+d+m as the divisor; for example, a=6, c=3, d=1,
     * m=0, n=2 gives 60, 30, 10 and 20.
     */
    public void attachPortraitToResultDialog(AlertDialog dialog, JSONObject r, int idx) { if (dialog == null || r == null) return; String shooter = r.optString("shooter", "").trim(); if (shooter.isEmpty()) return; View msgView = dialog.findViewById(android.R.id.message); if (!(msgView instanceof TextView)) return; TextView tv = (TextView) msgView; ViewParent parent = tv.getParent(); if (!(parent instanceof ViewGroup)) return; ViewGroup pg = (ViewGroup) parent; int index = pg.indexOfChild(tv); tv.setText(""); tv.setVisibility(View.GONE); LinearLayout wrap = new LinearLayout(this); wrap.setOrientation(LinearLayout.VERTICAL); LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.HORIZONTAL); card.setGravity(Gravity.TOP); card.setPadding(dp(4), dp(4), dp(4), dp(8)); GradientDrawable bg = new GradientDrawable(); bg.setColor(Color.rgb(253, 235, 214)); bg.setStroke(dp(1), Color.rgb(245, 151, 28)); bg.setCornerRadius(dp(12)); card.setBackground(bg); LinearLayout left = new LinearLayout(this); left.setOrientation(LinearLayout.VERTICAL); TextView eh = new TextView(this); eh.setText("Ergebnis:"); eh.setTextSize(20); eh.setTypeface(null, Typeface.BOLD); eh.setTextColor(Color.rgb(224, 116, 20)); left.addView(eh); TextView nm = new TextView(this); nm.setText(shooter); nm.setTextSize(17); nm.setTypeface(null, Typeface.BOLD); nm.setTextColor(Color.rgb(18, 38, 63)); nm.setSingleLine(true); nm.setEllipsize(TextUtils.TruncateAt.END); LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); nlp.setMargins(0, dp(2), 0, 0); left.addView(nm, nlp); card.addView(left, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); ImageView pic = portraitView(shooter, 101); LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(dp(101), dp(101)); plp.setMargins(dp(12), 0, 0, 0); card.addView(pic, plp); wrap.addView(card, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); if (!r.optBoolean("dq")) { View tcard = buildTargetBadgesCard(r); if (tcard != null) { LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); tlp.setMargins(0, dp(8), 0, 0); wrap.addView(tcard, tlp); } View steelv = buildSteelRow(r); if (steelv != null) { LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); slp.setMargins(0, dp(8), 0, 0); wrap.addView(steelv, slp); } String summary = savedResultSummary(r, idx); View stv = buildStatsCard(r, summary); LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); llp.setMargins(0, dp(10), 0, 0); wrap.addView(stv, llp); String stage0 = r.optString("stage").trim(); String[] best = bestOfDayData(stage0, idx); if (best != null) { View boc = bestOfDayTable(best); LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); blp.setMargins(0, dp(8), 0, 0); wrap.addView(boc, blp); } } else { View dq = buildDqBanner(r); LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); dlp.setMargins(0, dp(10), 0, 0); wrap.addView(dq, dlp); } if (r.optBoolean("precisionMode", true)) { JSONArray hc = r.optJSONArray("hitCoords"); if (hc != null && hc.length() > 0) { ArrayList<String> pts = new ArrayList<>(); for (int i = 0; i < hc.length(); i++) { String pv = hc.optString(i); if (pv.indexOf(',') > 0) pts.add(pv); } if (!pts.isEmpty()) { TextView ht = text("Trefferbild", 13, true); LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); hlp.setMargins(0, dp(10), 0, 0); hlp.gravity = Gravity.CENTER_HORIZONTAL; wrap.addView(ht, hlp); HitPointHeatmapView hmap = new HitPointHeatmapView(this); hmap.setData(pts); LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(dp(140), dp(176)); mlp.gravity = Gravity.CENTER_HORIZONTAL; wrap.addView(hmap, mlp); } } } else { int a = r.optInt("a", 0), c = r.optInt("c", 0), d = r.optInt("d", 0), m = r.optInt("m", 0), n = r.optInt("n", 0); int total = a + c + d + m; if (total > 0) { TextView st = text("Zonenverteilung", 13, true); LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); slp.setMargins(0, dp(10), 0, 0); slp.gravity = Gravity.CENTER_HORIZONTAL; wrap.addView(st, slp); HitZoneHeatmapView hmap = new HitZoneHeatmapView(this); float t = (float) total; hmap.setData(a * 100f / t, c * 100f / t, d * 100f / t, n * 100f / t); LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(dp(140), dp(176)); mlp.gravity = Gravity.CENTER_HORIZONTAL; wrap.addView(hmap, mlp); } } pg.addView(wrap, index, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); }

    /**
     * While an overlay is shown, a release, cancel or pointer-up anywhere in the activity window
     * closes it and is consumed, so the release does not click the view beneath. Down and move
     * events pass through.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent ev) { if (portraitOverlay != null) { int a = ev.getActionMasked(); if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL || a == MotionEvent.ACTION_POINTER_UP) { hidePortraitOverlay(); return true; } } return super.dispatchTouchEvent(ev); }
    /**
     * The field is cleared before the view is removed, so a second call, for example from the
     * overlay's own listener, does nothing.
     */
    void hidePortraitOverlay() { View v = portraitOverlay; portraitOverlay = null; if (v != null) { ViewParent p = v.getParent(); if (p instanceof ViewGroup) ((ViewGroup) p).removeView(v); } }
    boolean isExcludedFromStats(String shooter) { return statsExcludeData().optBoolean(statsExcludeKey(shooter), false); }
    @Override public void onBackPressed() { if (portraitOverlay != null) { hidePortraitOverlay(); return; } super.onBackPressed(); }
    /**
     * Only excluded shooters are kept in the map: true is stored, and false removes the key. The
     * map is written back as JSON under "shooter_stats_exclude", and failures are ignored.
     */
    void setExcludedFromStats(String shooter, boolean excluded) { try { JSONObject ex = statsExcludeData(); String key = statsExcludeKey(shooter); if (excluded) ex.put(key, excluded); else ex.remove(key); prefs.edit().putString("shooter_stats_exclude", ex.toString()).apply(); } catch (Exception ignored) {} }
    /**
     * Any previous overlay is removed first, so at most one is attached. It is added to the decor
     * view of the pressed portrait's window, the activity's or a dialog's, so it covers that window.
     */
    void showPortraitOverlay(String shooter, View pressed) { hidePortraitOverlay(); FrameLayout overlay = new FrameLayout(this); overlay.setBackgroundColor(0xBE000000); ImageView big = new ImageView(this); big.setScaleType(ImageView.ScaleType.FIT_CENTER); big.setImageBitmap(loadPhoto(shooter)); int px = dp(260); FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(px, px); lp.gravity = Gravity.CENTER; overlay.addView(big, lp); overlay.setOnTouchListener(new View.OnTouchListener() { public boolean onTouch(View v, MotionEvent e) { int a = e.getAction(); if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) hidePortraitOverlay(); return true; } }); ((ViewGroup) pressed.getRootView()).addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); portraitOverlay = overlay; }
    /**
     * A missing or unparsable value is read as an empty map, so every shooter then counts as
     * included.
     */
    JSONObject statsExcludeData() { try { return new JSONObject(prefs.getString("shooter_stats_exclude", "{}")); } catch (Exception e) { return new JSONObject(); } }
    /**
     * The key is trimmed and lower-cased, so " Max " and "max" share one exclusion flag.
     */
    String statsExcludeKey(String s) { return s.trim().toLowerCase(Locale.GERMANY); }
    /**
     * The closed field and the drop-down list share one row builder. A recycled row is reused only
     * if it is a LinearLayout, and its children are cleared first. The drop-down is shown in its
     * own popup window, so the portrait's touch listener consumes the press there and opens the
     * overlay.
     */
    private final class PortraitAdapter extends ArrayAdapter<String>{PortraitAdapter(ArrayList<String>items){super(PatchedMainActivityV50.this,android.R.layout.simple_dropdown_item_1line,items);}@Override public View getView(int position,View convertView,ViewGroup parent){return row(position,convertView);}@Override public View getDropDownView(int position,View convertView,ViewGroup parent){return row(position,convertView);}private View row(int position,View convertView){LinearLayout row=convertView instanceof LinearLayout?(LinearLayout)convertView:new LinearLayout(PatchedMainActivityV50.this);row.removeAllViews();row.setOrientation(LinearLayout.HORIZONTAL);row.setGravity(Gravity.CENTER_VERTICAL);row.setPadding(dp(12),dp(6),dp(12),dp(6));String name=getItem(position);row.addView(portraitView(name,42),new LinearLayout.LayoutParams(dp(42),dp(42)));TextView t=new TextView(PatchedMainActivityV50.this);t.setText(name);t.setTextSize(17);t.setTextColor(Color.rgb(24,32,40));t.setGravity(Gravity.CENTER_VERTICAL);LinearLayout.LayoutParams tp=new LinearLayout.LayoutParams(0,dp(48),1);tp.setMargins(dp(12),0,0,0);row.addView(t,tp);return row;}}
}
