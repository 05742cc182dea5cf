/*
 * Models a set of sticker regions loaded by Gson. Each Region has a coordinate array, width,
 * height, a content type, a crop array and an optional CropInfo made of circle and rectangle
 * shapes. copy() on the outer object walks down the tree: Region.copy() calls CropInfo.copy(),
 * which in turn calls Circle.copy() and Rect2.copy(), so every float array ends up in a fresh
 * array. CropInfo, Rect2 and Circle are inner classes rather than static nested ones, so each
 * instance is bound to an enclosing Region.
 */
package com.alterel.xcamera.sticker;

import com.google.gson.annotations.SerializedName;

public class Regions {

    @SerializedName("regions")
    private Region[] regions;

    @Override
    public Object clone() {
        return copy();
    }


    public Region[] getRegions() {
        return regions;
    }

    public void setRegions(Region[] aRegions) {
        this.regions = aRegions;
    }

    /**
     * Builds a new array of the same length, leaving null entries null and replacing the rest with
     * Region.copy() results. A null regions field leaves the copy's field null, and an empty array
     * yields an empty array.
     */
    public Regions copy(){
        Regions copiedObj = new Regions();
        if(regions != null){
            Region[] tmpData = new Region[regions.length];
            for(int i=0;i<tmpData.length;i++){
                if(regions[i] != null){
                    tmpData[i] = regions[i].copy();
                }
            }
            copiedObj.setRegions(tmpData);
        }
        return copiedObj;
    }

    public static class Region{

        @SerializedName("coord")
        private float[] coord;

        @SerializedName("width")
        private float width;

        @SerializedName("height")
        private float height;

        @SerializedName("crop")
        private float[] crop;

        /**
         * Filled from the JSON key content, although the Java name is contentType.
         */
        @SerializedName("content")
        private int contentType;

        @SerializedName("cropCoord")
        private CropInfo cropCoord;

        /**
         * Defaults to 0 when the JSON omits the key, because Gson runs the implicit no-arg
         * constructor of this static class.
         */
        @SerializedName("cropStyle")
        private int cropStyle = 0;

        @Override
        public Object clone() {
            return copy();
        }

        public float[] getCrop() {
            return crop;
        }

        public void setCrop(float[] aCrop) {
            this.crop = aCrop;
        }

        public int getContentType() {
            return contentType;
        }

        public void setContentType(int aContentType) {
            this.contentType = aContentType;
        }

        public float[] getCoord() {
            return coord;
        }

        public void setCoord(float[] aCoord) {
            this.coord = aCoord;
        }

        public float getWidth() {
            return width;
        }

        public void setWidth(float aWidth) {
            this.width = aWidth;
        }

        public float getHeight() {
            return height;
        }

        public void setHeight(float aHeight) {
            this.height = aHeight;
        }

        public int getCropStyle() {
            return cropStyle;
        }

        public void setCropStyle(int aCropStyle) {
            this.cropStyle = aCropStyle;
        }

        public CropInfo getCropCoord() {
            return cropCoord;
        }

        public void setCropCoord(CropInfo aCropCoord) {
            this.cropCoord = aCropCoord;
        }

        /**
         * Scalars are copied directly, and coord and crop go into new arrays of the same length,
         * so changing copiedObj's arrays leaves this Region untouched. cropCoord is copied through
         * CropInfo.copy(). That call runs inside the original CropInfo, so the new CropInfo is
         * tied to the same enclosing Region as the original rather than to copiedObj.
         */
        public Region copy(){
            Region copiedObj = new Region();
            copiedObj.setWidth(width);
            copiedObj.setHeight(height);
            copiedObj.setContentType(contentType);
            if(coord != null){
                float[] tmpData = new float[coord.length];
                System.arraycopy(coord, 0, tmpData, 0, tmpData.length);
                copiedObj.setCoord(tmpData);
            }

            if(crop != null){
                float[] tmpData = new float[crop.length];
                System.arraycopy(crop, 0, tmpData, 0, tmpData.length);
                copiedObj.setCrop(tmpData);
            }
            copiedObj.setCropStyle(cropStyle);
            if(cropCoord != null){
                copiedObj.setCropCoord(cropCoord.copy());
            }

            return copiedObj;
        }

        /**
         * Groups the crop and coordinate shapes of a region as a circle pair and a rectangle pair,
         * plus its own cropStyle, separate from the Region field read from the same key.
         */
        public class CropInfo{

            @SerializedName("cropCircle")
            private Circle cropCircle;

            @SerializedName("coordCircle")
            private Circle coordCircle;

            @SerializedName("cropRectangle")
            private Rect2 cropRectangle;

            @SerializedName("coordRectangle")
            private Rect2 coordRectangle;

            @SerializedName("cropStyle")
            private int cropStyle = 0;

            @Override
            public Object clone() {
                return copy();
            }

            public int getCropStyle() {
                return cropStyle;
            }

            public void setCropStyle(int aCropStyle) {
                this.cropStyle = aCropStyle;
            }

            public Circle getCropCircle() {
                return cropCircle;
            }

            public void setCropCircle(Circle aCropCircle) {
                this.cropCircle = aCropCircle;
            }

            public Circle getCoordCircle() {
                return coordCircle;
            }

            public void setCoordCircle(Circle aCoordCircle) {
                this.coordCircle = aCoordCircle;
            }

            public Rect2 getCropRectangle() {
                return cropRectangle;
            }

            public void setCropRectangle(Rect2 aCropRectangle) {
                this.cropRectangle = aCropRectangle;
            }

            public Rect2 getCoordRectangle() {
                return coordRectangle;
            }

            public void setCoordRectangle(Rect2 aCoordRectangle) {
                this.coordRectangle = aCoordRectangle;
            }

            /**
             * Each shape is copied only when present. new CropInfo() here is created from within
             * an instance, so its enclosing Region is this CropInfo's enclosing Region. The same
             * holds for the Circle and Rect2 copies, whose enclosing Region is that of the shape
             * being copied.
             */
            public CropInfo copy(){
                CropInfo copiedObj = new CropInfo();
                copiedObj.setCropStyle(cropStyle);
                if(coordCircle != null){
                    copiedObj.setCoordCircle(coordCircle.copy());
                }
                if(cropCircle != null){
                    copiedObj.setCropCircle(cropCircle.copy());
                }
                if(coordRectangle != null){
                    copiedObj.setCoordRectangle(coordRectangle.copy());
                }
                if(cropRectangle != null){
                    copiedObj.setCropRectangle(cropRectangle.copy());
                }
                return copiedObj;
            }
        }

        /**
         * A rectangle given by a leftBottom point array and a size array, both read as raw float
         * arrays with no length check.
         */
        public class Rect2{

            @Override
            public Object clone() {
                return copy();
            }

            @SerializedName("leftBottom")
            private float[] leftBottom;

            @SerializedName("size")
            private float[] size;

            public float[] getLeftBottom() {
                return leftBottom;
            }

            public void setLeftBottom(float[] aLeftBottom) {
                this.leftBottom = aLeftBottom;
            }

            public float[] getSize() {
                return size;
            }

            public void setSize(float[] aSize) {
                this.size = aSize;
            }

            /**
             * Copies both arrays into fresh arrays of equal length; a null array stays null, so a
             * rectangle without size copies as one without size.
             */
            public Rect2 copy(){
                Rect2 copiedObj = new Rect2();
                if(leftBottom != null){
                    float[] tmpData = new float[leftBottom.length];
                    System.arraycopy(leftBottom,0,tmpData,0,tmpData.length);
                    copiedObj.setLeftBottom(tmpData);
                }

                if(size != null){
                    float[] tmpData = new float[size.length];
                    System.arraycopy(size,0,tmpData,0,tmpData.length);
                    copiedObj.setSize(tmpData);
                }
                return copiedObj;
            }

        }

        /**
         * A circle described by a center point array, a radius and an int radiusType that defaults
         * to 0.
         */
        public class Circle{

            @Override
            public Object clone() {
                return copy();
            }

            @SerializedName("circleCenter")
            private float[] circleCenter;

            @SerializedName("radius")
            private float radius;

            @SerializedName("radiusType")
            private int radiusType = 0;

            public float[] getCircleCenter() {
                return circleCenter;
            }

            public void setCircleCenter(float[] aCircleCenter) {
                this.circleCenter = aCircleCenter;
            }

            public int getRadiusType() {
                return radiusType;
            }

            public void setRadiusType(int aRadiusType) {
                this.radiusType = aRadiusType;
            }

            public float getRadius() {
                return radius;
            }

            public void setRadius(float aRadius) {
                this.radius = aRadius;
            }

            /**
             * The center array is copied into a new array, while radius and radiusType are plain
             * values, so the copy shares nothing mutable with the original.
             */
            public Circle copy(){
                Circle copiedObj = new Circle();
                if(circleCenter != null){
                    float[] tmpData = new float[circleCenter.length];
                    System.arraycopy(circleCenter,0,tmpData,0,tmpData.length);
                    copiedObj.setCircleCenter(tmpData);
                }
                copiedObj.setRadius(radius);
                copiedObj.setRadiusType(radiusType);
                return copiedObj;
            }
        }
    }


}
