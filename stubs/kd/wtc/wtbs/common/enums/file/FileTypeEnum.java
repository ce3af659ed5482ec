// Stand-in of the platform enum: the type of an attendance file (wtp_attfilebase.type).
package kd.wtc.wtbs.common.enums.file;

public enum FileTypeEnum {
    ALLFILE("A"),
    VCFILE("V");

    private final String fileType;

    FileTypeEnum(String fileType) {
        this.fileType = fileType;
    }

    public String getFileType() {
        return fileType;
    }
}
