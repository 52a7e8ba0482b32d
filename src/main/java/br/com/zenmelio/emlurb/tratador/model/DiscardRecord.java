/*
 * Holds one discard event: vehicle plate, ticket, weight, coordinates, photo path, time, and up to
 * five bucket tags added through addBucketTag. It is stored as a Room entity. Besides plain
 * accessors, it converts tags from hyphenated hex text into long values and turns the photo file
 * into a prefixed base64 string. EmlurbService.confirmDiscard puts both of these into its request
 * body.
 */
package br.com.zenmelio.emlurb.tratador.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import br.com.zenmelio.emlurb.tratador.exception.TagListMaximumSizeExceededException;
import br.com.zenmelio.emlurb.tratador.util.LogWrapper;
import br.com.zenmelio.emlurb.tratador.view.discard.DiscardActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@Entity
public class DiscardRecord {

    /**
     * This limit is enforced only by addBucketTag; setBucketTagList accepts a list of any size.
     */
    public static final int MAX_TAG_LIST_SIZE = 5;

    private static final String TAG = DiscardActivity.class.getCanonicalName();

    /**
     * Left at 0 on new records; the DAO insert maps 0 to NULL so SQLite assigns the key.
     */
    @PrimaryKey(autoGenerate = true)
    private int uid;

    /**
     * Event time as epoch milliseconds; getEventDate and setEventDate convert to and from Date
     * over this same field.
     */
    private long eventDateTime;

    private String latitude;

    private String longitude;

    private String photoPath;

    private String vehiclePlate;

    private String ticketNumber;

    private String weight;

    private List<String> bucketTagList = new ArrayList<>();

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public Date getEventDate() {
        return new Date(eventDateTime);
    }

    /**
     * A null date throws NullPointerException here.
     */
    public void setEventDate(Date eventDate) {
        this.eventDateTime = eventDate.getTime();
    }

    public long getEventDateTime() {
        return eventDateTime;
    }

    public void setEventDateTime(long eventDateTime) {
        this.eventDateTime = eventDateTime;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public String getVehiclePlate() {
        return vehiclePlate;
    }

    public void setVehiclePlate(String vehiclePlate) {
        this.vehiclePlate = vehiclePlate;
    }

    public String getTicketNumber() {
        return ticketNumber;
    }

    public void setTicketNumber(String ticketNumber) {
        this.ticketNumber = ticketNumber;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public void addBucketTag(String bucketTag) throws TagListMaximumSizeExceededException {
        // The size is checked before adding, so with five tags present the sixth call throws and
        // the list stays at five.
        if (getBucketTagList().size() >= MAX_TAG_LIST_SIZE) {
            throw new TagListMaximumSizeExceededException();
        }
        this.bucketTagList.add(bucketTag);
    }

    public void setBucketTagList(List<String> bucketTagList) {
        this.bucketTagList = bucketTagList;
    }

    public List<String> getBucketTagList() {
        return bucketTagList;
    }

    /**
     * Drops hyphens and parses the rest as base 16, so "00-00-01-0A" becomes 0x10A = 266.
     * longValue keeps only the low 64 bits, so a tag of sixteen F digits gives -1, and text that
     * is not hex throws NumberFormatException.
     */
    public List<Long> getBucketTagListAsUnsignedLong() {
        List<Long> bucketTagList = new ArrayList<>();
        for (String bucketTag : this.bucketTagList) {
            BigInteger unsignedBigInteger = new BigInteger(bucketTag.replace("-", ""), 16);
            bucketTagList.add(unsignedBigInteger.longValue());
        }
        return bucketTagList;
    }

    /**
     * Tries to decode the file as an image and re-encode it as JPEG at quality 40. When decoding
     * fails, it falls back to the file's raw bytes, sized by File.length, which is 0 for a missing
     * file and so gives an empty array.
     */
    private byte[] getReducedPhotoAsByteArray() {
        byte[] result;
        Bitmap bitmap = BitmapFactory.decodeFile(this.getPhotoPath());

        LogWrapper.d(TAG, "record.getPhotoPath() = " + this.getPhotoPath());
        LogWrapper.d(TAG, "bitmap = " + bitmap);

        if (bitmap != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 40, baos);
            result = baos.toByteArray();
            LogWrapper.d(TAG, "result.length: " + result.length);
        } else {
            File file = new File(this.getPhotoPath());
            result = new byte[(int) file.length()];
            LogWrapper.d(TAG, "file.length(): " + file.length());
            try {
                FileInputStream fis = new FileInputStream(file);
                fis.read(result);
                fis.close();
            } catch (IOException ex) {
                // On a read failure the error is logged and the zero-filled buffer is still
                // returned.
                LogWrapper.e(TAG, "Unable to read photo file. " + ex.getMessage());
            }
        }

        LogWrapper.d(TAG, "getReducedPhotoAsByteArray.length: " + result.length);

        return result;
    }

    public String getPhotoAsString() {
        byte[] photo = this.getReducedPhotoAsByteArray();
        // The "jpg;" prefix is added whichever branch supplied the bytes, including the raw-file
        // fallback; NO_WRAP keeps the output on one line with no newline characters.
        String base64 = "jpg;" + Base64.encodeToString(photo, Base64.NO_WRAP);

        LogWrapper.d(TAG, "base64.photo: " + base64);
        LogWrapper.d(TAG, "base64.photo.length(): " + base64.length());
        return base64;
    }
}
