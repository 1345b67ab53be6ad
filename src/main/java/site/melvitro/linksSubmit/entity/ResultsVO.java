/*
 * Uniform response body made of a success flag, a message and an optional payload. The factory
 * methods set the flag, so callers pass only the text, and data stays null unless it is given.
 */
package site.melvitro.linksSubmit.entity;

import lombok.AllArgsConstructor;
import lombok.Data;

// 接口统一返回体
@Data
@AllArgsConstructor
public class ResultsVO {

    private boolean success;
    private String message;
    private Object data;

    public static ResultsVO success(String message) {
        return new ResultsVO(true, message, null);
    }

    public static ResultsVO success(String message, Object data) {
        return new ResultsVO(true, message, data);
    }

    public static ResultsVO failure(String message) {
        return new ResultsVO(false, message, null);
    }
}
