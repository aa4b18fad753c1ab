/*
 * Drives the sign-up screen under Robolectric, starting each time from a fresh StartUpActivity and
 * following the Login screen's link. Each account gets a picture through the profile_pic dialog
 * and a simulated ACTION_PICK result, then is created and logged into. After login, the test reads
 * the picture and first name back from the shared User.getInstance() singleton. The fieldChecks
 * test uses the same screen without creating an account, to check how empty, taken, malformed and
 * mismatched inputs are refused.
 */
package com.solrenia.whatup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.TransitionDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.widget.EditText;

import com.solrenia.whatup.models.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    @Before
    public void setUp() {
        Device.prepare();
    }

    /** The Login screen's "Sign up" link. */
    private SignUpActivity openSignUp() {
        // Device.next takes the current activity and gives back the activity it moved on to, so
        // this chain runs from StartUpActivity to LoginActivity and, after the signup click, to
        // SignUpActivity.
        LoginActivity login = Device.next(Robolectric.buildActivity(StartUpActivity.class).setup().get());
        Device.click(login.findViewById(R.id.signup));
        return Device.next(login);
    }

    private void fill(SignUpActivity signUp, String name, String confirm) {
        int[] ids = {R.id.user_name, R.id.email, R.id.first_name, R.id.last_name, R.id.password, R.id.password_confirm};
        String[] texts = {name, name + "@example.com", "Sue", "Tester", Device.PASSWORD, confirm};
        for (int i = 0; i < ids.length; i++)
            Device.type(signUp, ids[i], texts[i]);
    }

    /**
     * Reads an EditText's current content, so tests can see when the screen has emptied a refused
     * field.
     */
    private String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /** Signs up under the name with the picture picked from the gallery's app; returns the new account's email. */
    private String signUpWithPicture(String name, Uri picture) {
        SignUpActivity signUp = openSignUp();
        fill(signUp, name, Device.PASSWORD);
        Device.click(signUp.findViewById(R.id.profile_pic));
        Device.click(Device.dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        Intent pick = shadowOf(signUp).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Hands the picture uri back as the pick's RESULT_OK answer, as a gallery app returning a
        // choice would.
        shadowOf(signUp).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        Device.click(signUp.findViewById(R.id.createButton));
        // Account creation finishes later, so the loop idles until the success dialog is up;
        // clicking earlier would press the button of whatever dialog is showing.
        Device.idleUntil(() -> "Account Created!".equals(shadowOf(Device.dialog()).getTitle().toString()));
        Device.click(Device.dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        // Waiting for the screen to finish makes sure the account is complete before the caller
        // logs in with the returned email.
        Device.idleUntil(signUp::isFinishing);
        return name + "@example.com";
    }

    @Test
    public void signUpWithGalleryPictureThenLogIn() {
        // The nanoTime suffix varies the name between runs, so "sue" plus 4711 gives "sue4711". A
        // name already taken is refused, as fieldChecks shows.
        String email = signUpWithPicture("sue" + System.nanoTime() % 100000, Device.galleryPicture(Color.RED));

        // The new account logs in; its picture comes back from the server.
        TermsActivity terms = Device.logIn(email);
        Bitmap picture = User.getInstance().image;
        // The middle pixel must come back strongly red and barely blue, matching the Color.RED
        // picture that was signed up with.
        int middle = picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
        assertTrue(Color.red(middle) > 200 && Color.blue(middle) < 50);
        assertEquals("Sue", User.getInstance().firstName);
    }

    /** The downloads give a document id without a colon, and no file path, only the content. */
    public static class Downloads extends Device.Gallery {
        /**
         * Every query gets an empty cursor whose only column is DATA, whatever the uri or
         * selection, so a reader finds no file path; all other calls fall to Device.Gallery.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
        }
    }

    @Test
    public void signUpWithPictureFromDownloadsThenLogIn() throws IOException {
        // A photo taken on its side, red on the left and blue on the right; its EXIF turns it a quarter right.
        Device.galleryPicture(Color.BLUE);
        // The landscape bitmap is 400 wide and 300 tall. It starts blue, then the clip limits the
        // red fill to x 0 to 200, the left half.
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        Canvas left = new Canvas(photo);
        left.clipRect(0, 0, 200, 300);
        left.drawColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(Device.Gallery.path)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        ExifInterface exif = new ExifInterface(Device.Gallery.path);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // Registers Downloads under the downloads-documents authority, so the document uri built
        // below resolves to this provider.
        Robolectric.setupContentProvider(Downloads.class, "com.android.providers.downloads.documents");
        // The document id "1" has no colon, the case the Downloads class describes.
        String email = signUpWithPicture("dee" + System.nanoTime() % 100000,
                DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "1"));
        // The picture is turned by the EXIF of its content and cropped to its centred square, as one with a file path is.
        TermsActivity terms = Device.logIn(email);
        Bitmap picture = User.getInstance().image;
        // A quarter turn right makes the photo 300 wide and 400 tall, with the red left half now
        // on top (rows 0 to 200). The centred 300 square spans rows 50 to 350, so red fills its
        // top half. The pixel at 3/4 width and 1/8 height therefore lies in red.
        assertEquals(picture.getWidth(), picture.getHeight());
        int top = picture.getPixel(picture.getWidth() * 3 / 4, picture.getHeight() / 8);
        assertTrue(Color.red(top) > 200 && Color.blue(top) < 50);
    }

    @Test
    public void pictureAsksForStorageThoughCameraAllowed() {
        // Only the storage permissions are denied. Camera is left allowed, as the test name says.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SignUpActivity signUp = openSignUp();
        Device.click(signUp.findViewById(R.id.profile_pic));
        // Under Robolectric a permission request appears as a started activity whose extra lists
        // the permissions asked for. Storage read must come first.
        Intent request = shadowOf(signUp).getNextStartedActivity();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);
    }

    @Test
    public void fieldChecks() {
        // Stripping the domain from the returned email leaves the user name that is now taken.
        String taken = Device.signUp("Tom").replace("@example.com", "");
        SignUpActivity signUp = openSignUp();
        // Nothing filled in: every field and the picture are marked.
        Device.click(signUp.findViewById(R.id.createButton));
        // A TransitionDrawable background is how a refused field is marked. Only these four views
        // are checked, though the comment above speaks of every field.
        for (int id : new int[]{R.id.profile_pic, R.id.user_name, R.id.email, R.id.password_confirm})
            assertTrue(signUp.findViewById(id).getBackground() instanceof TransitionDrawable);

        // A user name or email already taken is emptied when the field is left.
        Device.type(signUp, R.id.user_name, taken);
        // Focusing user_name and then email makes user_name lose focus, which runs the taken
        // check. The result arrives later, so the loop idles until the field is empty.
        signUp.findViewById(R.id.user_name).requestFocus();
        signUp.findViewById(R.id.email).requestFocus();
        Device.idleUntil(() -> text(signUp, R.id.user_name).isEmpty());
        assertEquals("That user name is already taken", ShadowToast.getTextOfLatestToast());
        Device.type(signUp, R.id.email, taken + "@example.com");
        // Moving focus to first_name is what makes the email field count as left.
        signUp.findViewById(R.id.first_name).requestFocus();
        Device.idleUntil(() -> text(signUp, R.id.email).isEmpty());
        assertEquals("That email is already taken", ShadowToast.getTextOfLatestToast());

        // A malformed email is refused at once.
        Device.type(signUp, R.id.email, "not-an-email");
        // Unlike the taken checks, the malformed email is asserted right after the focus change,
        // with no idling.
        signUp.findViewById(R.id.email).requestFocus();
        signUp.findViewById(R.id.first_name).requestFocus();
        assertEquals("That was not a proper email address", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(signUp, R.id.email));

        // The confirmation must match the password.
        fill(signUp, taken + "y", "other");
        Device.click(signUp.findViewById(R.id.profile_pic));
        Device.click(Device.dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        // A picture is supplied so the missing-picture mark is not what stops creation.
        shadowOf(signUp).receiveResult(shadowOf(signUp).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Device.galleryPicture(Color.GREEN)));
        Device.click(signUp.findViewById(R.id.createButton));
        assertEquals("Confirm field did not match password", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(signUp, R.id.password_confirm));
    }
}
