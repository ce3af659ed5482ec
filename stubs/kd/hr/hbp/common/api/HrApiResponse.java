// Stand-in of the platform class: the answer of an HR service call, with its data.
package kd.hr.hbp.common.api;

public class HrApiResponse<T> implements java.io.Serializable {
    private T data;

    public static <T> HrApiResponse<T> success(T data) {
        HrApiResponse<T> response = new HrApiResponse<>();
        response.data = data;
        return response;
    }

    public T getData() {
        return data;
    }
}
