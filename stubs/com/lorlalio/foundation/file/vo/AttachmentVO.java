/*
 * Stand-in for the platform's attachment view object (ejc-file in the real platform): a file
 * attached to a bill (sourceId). Kept small.
 */
package com.lorlalio.foundation.file.vo;

import java.io.Serializable;

public class AttachmentVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Long sourceId;
    private String fileName;
    private String filePath;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
