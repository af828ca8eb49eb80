/*
 * A content provider that answers three URIs itself and passes every other URI to a database
 * helper. The three URIs are the board model, the board PID and a support ID. onCreate builds the
 * helper and the board settings object, and it subscribes so that a board-model change notifies
 * observers of the panel_model URI. The support ID is read from a global setting. If that setting
 * is empty, an ID is generated by hashing the device serial with one clock byte, folded into a hex
 * string and written back. An update on the support-ID URI always regenerates it.
 */
package com.android.providers.smartsettings;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.provider.SMARTSettingsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.android.providers.smartsettings.db.SMARTSettingsDBHelper;
import com.smarttech.commonframework.SMARTBoardSettings;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SMARTSettingsProvider extends ContentProvider {

  private static final UriMatcher    sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
  /**
   * Each of the three computed queries returns a single row in this two-column key/value shape.
   */
  private static final String[]      BOARD_MODEL_COLUMNS = new String[] { "key", "value" };
  /**
   * This path equals the one registered for code 100, so change notifications reach clients that
   * query the board model.
   */
  private static final Uri           CONTENT_URI = Uri.withAppendedPath(SMARTSettingsContract.BASE_CONTENT_URI, "panel_model");

  static {
    sUriMatcher.addURI("com.android.providers.smartsettings", "updateoptions", 1);
    sUriMatcher.addURI("com.android.providers.smartsettings", "updateoptions/#", 2);
    sUriMatcher.addURI("com.android.providers.smartsettings", "password", 3);
    sUriMatcher.addURI("com.android.providers.smartsettings", "password/#", 4);
    sUriMatcher.addURI("com.android.providers.smartsettings", "exported_settings", 5);
    sUriMatcher.addURI("com.android.providers.smartsettings", "exported_settings/#", 6);
    // Codes 100 to 102 are answered in memory by this class and never reach the database.
    sUriMatcher.addURI("com.android.providers.smartsettings", "panel_model", 100);
    sUriMatcher.addURI("com.android.providers.smartsettings", "panel_pid", 101);
    sUriMatcher.addURI("com.android.providers.smartsettings", "supprot_id", 102);
  }

  private SMARTBoardSettings        mBoardSettings;
  private SMARTSettingsDBHelper     mDBHelper;

  @Override
  public boolean onCreate() {
    Log.d("SMARTSettingsProvider", "onCreate() called.");
    mDBHelper = new SMARTSettingsDBHelper(getContext());
    mBoardSettings = SMARTBoardSettings.create(getContext());
    // create may return null; then no listener is registered, and the getters fall back to null or
    // 0.
    if (mBoardSettings != null) {
      mBoardSettings.subscribe(
        new SMARTBoardSettings.OnSettingChangedListener() {
          @Override public void onSettingChanged(String key, Object value) {
            // Only this key triggers a notification, so observers of the PID URI are never told
            // about changes.
            if ("SMART_SYSINFO_BOARD_MODEL".equals(key))
              getContext().getContentResolver().notifyChange(CONTENT_URI, null);
          }
        }
      );
    }
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    // Each computed case fills this cursor, while the default case returns the helper's cursor
    // directly.
    MatrixCursor retCur = null;
    // URI codes 1 to 6 and unknown URIs go to the database helper.
    switch (sUriMatcher.match(uri)) {
    case 100: { // CONTENT_URI
      retCur = new MatrixCursor(BOARD_MODEL_COLUMNS);
      String familyType = getBoardModel();
      retCur.addRow(new Object[] { "panel_model", familyType });
      Log.d("SMARTSettingsProvider", "Queried panel family-type is: " + familyType);
      break;
    }
    case 101: { // Query the PID
      retCur = new MatrixCursor(BOARD_MODEL_COLUMNS);
      int pid = getBoardPid();
      retCur.addRow(new Object[] { "panel_pid", pid });
      Log.d("SMARTSettingsProvider", "Queried panel PID is: " + pid);
      break;
    }
    case 102: {
      retCur = new MatrixCursor(BOARD_MODEL_COLUMNS);
      // On the first query, or when the stored value is empty, this call also generates and
      // persists a new ID.
      String hashedBuildNumber = getSupportID(getContext());
      retCur.addRow(new Object[] { "supprot_id", hashedBuildNumber });
      Log.d("SMARTSettingsProvider", "Queried hashed build number is: " + hashedBuildNumber);
      break;
    }
    default:
      return mDBHelper.query(uri, projection, selection, selectionArgs, sortOrder);
    }
    return retCur;
  }

  @Override
  public String getType(Uri uri) {
    // No MIME type is reported for any URI, including those the helper serves.
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return mDBHelper.insert(uri, values);
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return mDBHelper.delete(uri, selection, selectionArgs);
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

    Log.d("SMARTSettingsProvider", "update called uri = " + uri);
    switch (sUriMatcher.match(uri)) {
      // This overwrites any stored support ID with a newly generated one and returns 0.
      case 102: {
        // The new ID is discarded here, and the values, selection and arguments are ignored.
        generateSupportID(getContext());
        break;
      }
      default:
        return mDBHelper.update(uri, values, selection, selectionArgs);
    }
    return 0;
  }

  private String getBoardModel() {
    if (mBoardSettings == null) return null;
    return mBoardSettings.getBoardModel();
  }

  private int getBoardPid(){
    if (mBoardSettings == null) return 0;
    return mBoardSettings.getBoardPid();
  }

  /**
   * A stored null or an empty string both fall through to generation.
   */
  private String getSupportID(Context context) {
    String supportID = retrieveSupportID(context);
    if(!TextUtils.isEmpty(supportID)) return supportID;
    else { return generateSupportID(context); }
  }

  private String generateSupportID(Context context) {
    // This is returned unsaved if SHA-1 is unavailable.
    String supportID = "Unknown";
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-1");
      digest.update(Build.getSerial().getBytes());
      // The cast keeps only the low 8 bits of the clock, so at most 256 different IDs can come
      // from one serial.
      digest.update((byte) System.nanoTime());
      byte[] generatedID = digest.digest();
      // The sum stays below 2^58, so it is positive and prints in at most 15 hex digits; %08X pads
      // short values. For example, parts of 1, 2 and 3 give "00000006".
      supportID = String.format("%08X", getResultingLong(generatedID));
      saveSupportID(context,supportID);
    } catch (NoSuchAlgorithmException ex) {
      Log.e("SMARTSettingsProvider", "cannot create hash for Serial Number & timeStamp", ex);
    }
    return supportID;
  }

  /* Split the digest into three parts, pack each part into a long
     and add them together */
  private long getResultingLong(byte[] hash){ 
    // The three ranges cover bytes 0–6, 7–13 and 14–19, which together are the whole 20-byte SHA-1
    // digest.
    long first  = buildLong(hash, 0, 7); 
    long second = buildLong(hash, 7, 14);
    long third  = buildLong(hash, 14, 20);
    return first + second + third ;
  }

  /**
   * The start index is inclusive and the end index is exclusive, and the bytes are read
   * big-endian; for example, {0x12, 0x34} gives 0x1234. Masking with 0xFF stops negative bytes
   * from sign-extending over earlier bits.
   */
  private long buildLong(byte[] hash, int start, int end) {
    long hashEntry = 0;
    for (int i = start; i < end; ++i) {
      hashEntry <<= 8;
      hashEntry |= (hash[i] & 0xFF);
    }
    return hashEntry;
  }
  
  public String retrieveSupportID(Context context) {
    ContentResolver cr = context.getContentResolver();
    // The setting key is the same string used as the URI path for code 102.
    return Settings.Global.getString(cr,"supprot_id");
  } 
  
  public void saveSupportID(Context context, String supportID) {
    ContentResolver cr = context.getContentResolver();
    // Writing Settings.Global requires the caller to hold WRITE_SECURE_SETTINGS.
    Settings.Global.putString(cr, "supprot_id", supportID);
  }
}
