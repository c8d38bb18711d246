/*
 * Empties the shared course and folder collections in one call before they are reloaded.
 * courseResultArrayReading and Folder.tempFolder are left as they are.
 */
package valrilio.horizons.objects;

public class C {
	
	public static void initializeMapList(){
		Course.courseListArray.clear();
		Course.courseResultArrayComplusory.clear();
		Course.courseResultArrayElective.clear();
		Course.deleteCourseList.clear();
		Course.fullCourseListArray.clear();
		Course.modifiedCourseListArray.clear();
		Folder.IndexFolder.clear();
		Folder.subFolder.clear();
		Folder.orgFolder.clear();
		Folder.personalFolder.clear();
	}
	
}
