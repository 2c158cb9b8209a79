/*
 * Request body for generateUserId, carrying userId, userName and faceUrl.
 */
package com.eltavel.sdk.entity.im;

import lombok.Data;

@Data
public class IMGenerateDto {
    private String userId;
    private String userName;
    private String faceUrl;
}
