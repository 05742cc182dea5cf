/*
 * Reports the whole set of capture effects as one real-time event built from an EffectParams
 * snapshot. EffectParams holds the per-effect settings with their defaults and implements
 * Parcelable, so it can be written to and rebuilt from a Parcel; its Parcel constructor and
 * writeToParcel must keep the same field order.
 */
package com.alterel.xcamera.analytics.event;

import android.os.Parcel;
import android.os.Parcelable;

import com.alterel.xcamera.report.ReportEvent;

public class SpecialEffectsEvent extends ReportEvent {
    @Override
    public String getEventName() {
        return "xcamera_special_effects";
    }

    public static void reportSpecialEffects(int src,int sence,EffectParams param) {
        // A src of 0 returns before any event is built, so nothing is sent; any other src needs a
        // non-null param, since every field is read from it.
        if(src == 0) return;
        SpecialEffectsEvent event = new SpecialEffectsEvent();
        event.putInt("src",src);
        event.putInt("sence",sence);
        event.putInt("camera",param.camera);
        // String fields pass through putString, so a null filter is sent as an empty string and
        // any '&' becomes '_', keeping the query string's separators intact.
        event.putString("filter",param.filter);
        event.putInt("beauty",param.beauty);
        event.putInt("face_lift",param.faceLift);
        event.putString("sticker_id",param.stickerId);
        event.putInt("frame_type",param.frameType);
        event.putInt("text",param.text);
        event.putInt("static_sticker",param.staticSticker);
        event.putString("music_id",param.musicId);
        event.putString("watermark_id",param.watermarkId);
        event.putInt("filter_change",param.filterChange);
        event.putInt("darkcorner",param.darkCorner);
        event.putInt("blurry",param.blurry);
        event.putInt("face_lift_value",param.faceLiftValue);
        event.putString("sign_id",param.signId);
        event.putInt("speed",param.speed);
        event.putString("text_content",param.textContent);
        event.putInt("similarity",param.similarity);
        // The schema version is the constant 11 here, unlike the other fields, which all come from
        // param.
        event.putInt("table_version",11);
        event.putString("text_color",param.textColor);
        event.putString("special_effect",param.specialEffect);
        event.putString("static_sticker_id",param.staticStickerId);
        event.putInt("rewind",param.rewind);
        event.putInt("cut",param.cut);
        // brush is a byte in EffectParams and is widened to short for the report.
        event.putShort("brush",param.brush);
        event.putInt("eye",param.eye);
        event.putInt("nose",param.nose);
        event.putInt("bridge",param.bridge);
        event.putInt("blusher",param.blusher);
        event.putInt("pouch",param.pouch);
        event.putInt("light_eye",param.lightEye);
        event.putInt("white_tooth",param.whiteTooth);
        event.putInt("lipstick",param.lipstick);
        event.putInt("virtual",param.virtual);
        event.send(true);
    }

    /**
     * Public mutable fields; the no-argument constructor keeps the defaults below, so callers
     * change only the settings in use.
     */
    public static class EffectParams implements Parcelable {
        /**
         * Unset fields are reported with these defaults, such as 0 for camera, 2 for text and cut,
         * and "#FFFFFF" for textColor.
         */
        public int camera = 0;
        public String filter = "";
        public int beauty = 0;
        public int faceLift = 0;
        public String stickerId = "";
        public int frameType = 1;
        public int text = 2;
        public int staticSticker = 2;
        public String musicId = "";
        public String watermarkId = "";
        public int filterChange = 0;
        public int darkCorner = 2;
        public int blurry = 2;
        public int faceLiftValue = 0;
        public String signId = "";
        public int speed = 0;
        public String textContent = "";
        public int similarity = 0;
        public String textColor = "#FFFFFF";
        public int rewind = 0;
        public int cut = 2;
        public String specialEffect = "";
        public String staticStickerId = "";
        public byte brush = 2;
        public int eye = 0;
        public int nose = 0;
        public int bridge = 0;
        public int blusher = 0;
        public int pouch = 0;
        public int lightEye = 0;
        public int whiteTooth = 0;
        public int lipstick = 0;
        public int virtual = 2;

        public EffectParams(){

        }
        // textContent is not part of the parcel
        public EffectParams(Parcel in) {
            // Reads in exactly the order writeToParcel writes; a field moved, added or dropped on
            // one side only shifts every later read onto the wrong value. Because textContent is
            // skipped, it keeps its initial empty string after unparceling.
            camera = in.readInt();
            // readString gives back null when null was written, so a null string field stays null
            // after the round trip; putString later reports it as empty.
            filter = in.readString();
            stickerId = in.readString();
            frameType = in.readInt();
            text = in.readInt();
            staticSticker = in.readInt();
            musicId = in.readString();
            watermarkId = in.readString();
            filterChange = in.readInt();
            darkCorner = in.readInt();
            blurry = in.readInt();
            faceLiftValue = in.readInt();
            signId = in.readString();
            speed = in.readInt();
            similarity = in.readInt();
            textColor = in.readString();
            rewind = in.readInt();
            cut = in.readInt();
            specialEffect = in.readString();
            staticStickerId = in.readString();
            brush = in.readByte();
            // faceLift and beauty come after brush in the parcel, not where they are declared; the
            // order of these reads, not the field order, defines the layout.
            faceLift = in.readInt();
            beauty = in.readInt();
            eye = in.readInt();
            pouch = in.readInt();
            bridge = in.readInt();
            nose = in.readInt();
            blusher = in.readInt();
            lightEye = in.readInt();
            whiteTooth = in.readInt();
            lipstick = in.readInt();
            virtual = in.readInt();
        }

        /**
         * Returns 0 because no file descriptors are written into the parcel.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // This write order is the parcel layout shared with the Parcel constructor; a new
            // field must be added at the same position in both.
            dest.writeInt(camera);
            dest.writeString(filter);
            dest.writeString(stickerId);
            dest.writeInt(frameType);
            dest.writeInt(text);
            dest.writeInt(staticSticker);
            dest.writeString(musicId);
            dest.writeString(watermarkId);
            dest.writeInt(filterChange);
            dest.writeInt(darkCorner);
            dest.writeInt(blurry);
            dest.writeInt(faceLiftValue);
            dest.writeString(signId);
            dest.writeInt(speed);
            dest.writeInt(similarity);
            dest.writeString(textColor);
            dest.writeInt(rewind);
            dest.writeInt(cut);
            dest.writeString(specialEffect);
            dest.writeString(staticStickerId);
            dest.writeByte(brush);
            dest.writeInt(faceLift);
            dest.writeInt(beauty);
            dest.writeInt(eye);
            dest.writeInt(pouch);
            dest.writeInt(bridge);
            dest.writeInt(nose);
            dest.writeInt(blusher);
            dest.writeInt(lightEye);
            dest.writeInt(whiteTooth);
            dest.writeInt(lipstick);
            dest.writeInt(virtual);
        }

        /**
         * Android uses this static CREATOR field to rebuild EffectParams from a Parcel;
         * createFromParcel delegates to the Parcel constructor.
         */
        public static final Parcelable.Creator<EffectParams> CREATOR = new Parcelable.Creator<EffectParams>() {
            @Override
            public EffectParams createFromParcel(Parcel in) {
                return new EffectParams(in);
            }

            @Override
            public EffectParams[] newArray(int size) {
                // Returns an array of the requested size holding nulls.
                return new EffectParams[size];
            }
        };
    }
}
