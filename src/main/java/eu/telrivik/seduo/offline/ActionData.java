package eu.telrivik.seduo.offline;

import java.io.Serializable;

/**
 * Representation of extra data attached to the download actions
 */
public class ActionData implements Serializable {
    /**
     * These four fields are the serialized form. No serialVersionUID is declared, so adding,
     * removing or renaming a field changes the computed UID, and previously stored copies then
     * fail to deserialize.
     */
    private String courseId;
    private String courseName;
    private String lessonId;
    private String lessonName;

    /**
     * @param courseId   Unique course identifier
     * @param courseName Course name
     * @param lessonId   Unique lesson identifier
     * @param lessonName Lesson name
     */
    public ActionData(String courseId, String courseName, String lessonId, String lessonName) {
        // Values are stored as given, and null is accepted for any of them.
        this.courseId = courseId;
        this.courseName = courseName;
        this.lessonId = lessonId;
        this.lessonName = lessonName;
    }

    /**
     * @return Unique course identifier
     */
    public String getCourseId() {
        return courseId;
    }

    /**
     * @return Unique lesson identifier
     */
    public String getLessonId() {
        return lessonId;
    }

    /**
     * @return Lesson name
     */
    public String getLessonName() {
        return lessonName;
    }

    /**
     * @return Course name
     */
    public String getCourseName() {
        return courseName;
    }
}
