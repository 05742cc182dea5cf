/*
 * Gson-mapped root of a sticker package that ties together face settings, five text elements,
 * layouts in mappings, a trigger effect, mix-face and audio configs, blanks, and plain values such
 * as the filter, particle and data strings. copy builds a new Sticker and deep-copies each nested
 * object through that object's own copy method, while strings, numbers and the order array carry
 * over as they are. countLevels reads the group numbers of the mappings' resources, and
 * FaceUtils.hasGroups decides whether those groups count at all.
 */
package com.alterel.xcamera.sticker;

import com.google.gson.annotations.SerializedName;
import com.alterel.xcamera.effect.util.FaceUtils;

public class Sticker {

    @SerializedName("ver")
    private int ver;

    @SerializedName("face")
    private FaceInfo face;

    /**
     * facetype starts at 0, so an omitted "facetype" reads as 0.
     */
    @SerializedName("facetype")
    private int facetype = 0;

    @SerializedName("tips")
    private String tips;

    @SerializedName("text")
    private Element text;

    @SerializedName("text2")
    private Element text2;

    @SerializedName("text3")
    private Element text3;

    @SerializedName("text4")
    private Element text4;

    @SerializedName("text5")
    private Element text5;

    /**
     * best defaults to 0.5 and max to 1 when the JSON omits them.
     */
    @SerializedName("best")
    private float best = 0.5f;

    @SerializedName("max")
    private float max = 1f;

    @SerializedName("beauty")
    private int beauty;

    @SerializedName("data")
    private String data;

    @SerializedName("specialEffect")
    private String specialEffect;

    @SerializedName("filter")
    private String filter;

    @SerializedName("particle")
    private String particle;

    @SerializedName("order")
    private String[] order;

    @SerializedName("mappings")
    private Layout[] mappings;

    @SerializedName("trigger")
    private Effect trigger;

    @SerializedName("mixFace")
    private MixFaceConfig mixFace;

    @SerializedName("blanks")
    private Blank[] blanks;

    @SerializedName("audio")
    private AudioConfig audio;

    public Sticker() {
    }

    @Override
    public Object clone() {
        return  this.copy();
    }

    public FaceInfo getFace() {
        return face;
    }

    public void setFace(FaceInfo face) {
        this.face = face;
    }

    public String getTips() {
        return tips;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    public float getBest() {
        return best;
    }

    public void setBest(float best) {
        this.best = best;
    }

    public float getMax() {
        return max;
    }

    public void setMax(float max) {
        this.max = max;
    }

    public void setBeauty(int beauty) {
        this.beauty = beauty;
    }

    public Layout[] getMappings() {
        return mappings;
    }

    public void setMappings(Layout[] mappings) {
        this.mappings = mappings;
    }

    public Effect getTrigger() {
        return trigger;
    }

    public void setTrigger(
            Effect trigger) {
        this.trigger = trigger;
    }

    public int getVer() {
        return ver;
    }

    public void setVer(int ver) {
        this.ver = ver;
    }

    public AudioConfig getAudio() {
        return audio;
    }

    public void setAudio(AudioConfig audio) {
        this.audio = audio;
    }

    public int getFacetype() {
        return facetype;
    }

    public void setFacetype(int facetype) {
        this.facetype = facetype;
    }

    // highest resource group plus one, or 1 when groups are not used
    public int countLevels() {
        // For example, resources with groups 0, 2 and 1 raise ret to 2, and the final +1 returns
        // 3. Because ret starts at 0, negative groups never lower it, and with no mappings or no
        // resources the result is still 1.
        int ret = 0;
        // When FaceUtils.hasGroups is false for this sticker, or mappings is null, the result is 1
        // without any resource being read.
        if (FaceUtils.hasGroups(this) && mappings != null) {
            for (Layout mapping : mappings) {
                if (mapping != null && mapping.getResources() != null) {
                    for (int i = 0; i < mapping.getResources().length; i++) {
                        // Null layouts, null resource arrays and null resource slots are skipped
                        // instead of throwing.
                        if (mapping.getResources()[i] != null && ret < mapping.getResources()[i].getGroup()) {
                            ret = mapping.getResources()[i].getGroup();
                        }
                    }
                }
            }
            ret = ret + 1;
        } else {
            ret = 1;
        }
        return ret;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public String getParticle() {
        return particle;
    }

    public void setParticle(String particle) {
        this.particle = particle;
    }

    public Element getText() {
        return text;
    }

    public void setText(Element text) {
        this.text = text;
    }

    public String getSpecialEffect() {
        return specialEffect;
    }

    public void setSpecialEffect(String specialEffect) {
        this.specialEffect = specialEffect;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String[] getOrder() {
        return order;
    }

    public void setOrder(String[] order) {
        this.order = order;
    }

    public Sticker copy() {
        Sticker tmpSticker = new Sticker();
        Sticker sticker = tmpSticker;
        // Each nested object is copied only when present, so a null here leaves the copy's field
        // null; the layouts, the trigger and the text elements depend on their own copy methods to
        // detach them.
        if (this.getAudio() != null) {
            sticker.setAudio(this.getAudio().copy());
        }
        sticker.setBeauty(this.beauty);
        sticker.setTips(this.tips);
        sticker.setBest(this.best);
        sticker.setMax(this.max);
        // The layout array is rebuilt at the same length, which keeps each layout's index and
        // leaves null slots null.
        if (this.mappings != null) {
            Layout[] temp = new Layout[this.mappings.length];
            for (int i=0; i<temp.length; i++) {
                if (mappings[i] != null) {
                    temp[i] = mappings[i].copy();
                }
            }
            sticker.setMappings(temp);
        }
        if (this.getTrigger() != null) {
            sticker.setTrigger(this.getTrigger().copy());
        }
        sticker.setVer(this.ver);
        if (this.face != null) {
            sticker.setFace(this.face.copy());
        }
        sticker.setFacetype(this.facetype);
        // filter, particle, specialEffect and data are strings, so they are shared as they are.
        sticker.setFilter(this.filter);
        sticker.setParticle(this.particle);
        if (this.text != null) {
            sticker.setText(this.text.copy());
        }
        sticker.setSpecialEffect(this.specialEffect);
        sticker.setData(this.data);
        // The order array goes across by reference, so the source and the copy hold the same array
        // object, and writing into one's entries changes both.
        sticker.setOrder(this.order);

        if (this.mixFace != null) {
            sticker.setMixFace(this.mixFace.copy());
        }

        if (this.blanks != null) {
            sticker.setBlanks(this.blanks.clone());
        }
        if(this.text2 != null) {
            sticker.setText2(this.text2.copy());
        }
        if(this.text3 != null) {
            sticker.setText3(this.text3.copy());
        }
        if(this.text4 != null) {
            sticker.setText4(this.text4.copy());
        }
        if(this.text5 != null) {
            sticker.setText5(this.text5.copy());
        }

        // This builds the blanks array that the copy ends up holding: each non-null Blank is
        // copied through Blank.copy, null slots stay null, and no Blank is shared with the source.
        if(this.blanks != null) {
            Blank[] temp2 = new Blank[this.blanks.length];
            for(int i=0; i<temp2.length; ++i) {
                if(this.blanks[i] != null) {
                    temp2[i] = this.blanks[i].copy();
                }
            }
            sticker.setBlanks(temp2);
        }

        return sticker;
    }

    public MixFaceConfig getMixFace() {
        return mixFace;
    }

    public void setMixFace(MixFaceConfig mixFace) {
        this.mixFace = mixFace;
    }

    public void setBlanks(
            Blank[] blanks) {
        this.blanks = blanks;
    }

    public Element getText2() {
        return text2;
    }

    public void setText2(Element text2) {
        this.text2 = text2;
    }

    public Element getText3() {
        return text3;
    }

    public void setText3(Element text3) {
        this.text3 = text3;
    }

    public Element getText4() {
        return text4;
    }

    public void setText4(Element text4) {
        this.text4 = text4;
    }

    public Element getText5() {
        return text5;
    }

    public void setText5(Element text5) {
        this.text5 = text5;
    }

}
