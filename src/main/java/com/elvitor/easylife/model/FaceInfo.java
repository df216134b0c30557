/*
 * Data holder for one face record, made of four string fields with plain accessors.
 */
package com.elvitor.easylife.model;

/**
 * Bean：人脸信息
 *
 */

public class FaceInfo {
    /**
     * The fields start as empty strings, so the getters return "" rather than null until a setter
     * stores something else. The setters accept null unchanged.
     */
    private String faceId = "";
    private String faceImageName = "";
    private String faceName = "";
    private String faceRank = "";

    public String getFaceId() {
        return faceId;
    }

    public void setFaceId(String faceId) {
        this.faceId = faceId;
    }

    public String getFaceImageName() {
        return faceImageName;
    }

    public void setFaceImageName(String faceImageName) {
        this.faceImageName = faceImageName;
    }

    public String getFaceName() {
        return faceName;
    }

    public void setFaceName(String faceName) {
        this.faceName = faceName;
    }

    public String getFaceRank() {
        return faceRank;
    }

    public void setFaceRank(String faceRank) {
        this.faceRank = faceRank;
    }
}
