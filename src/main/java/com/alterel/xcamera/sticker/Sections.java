/*
 * Maps a file name and a list of SectionRef entries, each naming a file with an int version read
 * from the ver key. copy() duplicates the outer object and every non-null reference, so edits to
 * the copy never reach the original.
 */
package com.alterel.xcamera.sticker;

import com.google.gson.annotations.SerializedName;

public class Sections {

    @SerializedName("file")
    private String file ;

    @SerializedName("sections")
    private SectionRef[] sections ;

    @Override
    public Object clone() {
        return copy();
    }

    public SectionRef[] getSections() {
        return sections;
    }

    public void setSections(SectionRef[] aSections) {
        this.sections = aSections;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String aFile) {
        this.file = aFile;
    }

    /**
     * Null entries in sections stay null in the copied array; the file string is shared, and
     * strings are immutable.
     */
    public Sections copy(){
        Sections copiedObj = new Sections();
        if(sections != null){
            SectionRef[] tmpData = new SectionRef[sections.length];
            for(int i=0;i<tmpData.length;i++){
                if(sections[i] != null){
                    tmpData[i] = sections[i].copy();
                }
            }
            copiedObj.setSections(tmpData);
        }
        copiedObj.setFile(file);
        return copiedObj;
    }

    public static class SectionRef{

        @SerializedName("ver")
        private int version ;

        @SerializedName("file")
        private String file ;

        @Override
        public Object clone() {
            return copy();
        }
        
        public String getFile() {
            return file;
        }

        public void setFile(String aFile) {
            this.file = aFile;
        }

        public int getVersion() {
            return version;
        }

        public void setVersion(int aVersion) {
            this.version = aVersion;
        }

        /**
         * Both fields are immutable values, so a field-by-field copy fully detaches the copy.
         */
        public SectionRef copy(){
            SectionRef copiedObj = new SectionRef();
            copiedObj.setFile(file);
            copiedObj.setVersion(version);
            return copiedObj;
        }

        /**
         * Prints version and file separated by a space, with the file labelled config: version 3
         * and file a.json give ver=[3] config=[a.json].
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("ver=[").append(version).append("] ");
            sb.append("config=[").append(file).append("]");
            return sb.toString();
        }
    }
}
