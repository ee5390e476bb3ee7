/*
 * Printer reply with a status, an error code and description, and the check number;
 * InnovateCommand turns it into JSON and sends it to the web view.
 */
package pro.renbevia.module.fiscal.innovative.data;

public class InnovateDataResponse {
    public String status;
    public String errorCode;
    public String errorDescription;
    public int checkNumb;

    @Override
    public String toString() {
        return "InnovateDataResponse{" +
                "status='" + status + '\'' +
                ", errorCode='" + errorCode + '\'' +
                ", errorDescription='" + errorDescription + '\'' +
                ", checkNumb=" + checkNumb +
                '}';
    }
}
