/*
 * Holds the six IM operations behind the controller. Only the session lookups declare IOException.
 * Most results are ResponseData envelopes, except the user id signature, which is a plain string,
 * and group message history, which is raw JSON.
 */
package com.eltavel.sdk.service;

import com.alibaba.fastjson.JSONObject;
import com.eltavel.sdk.entity.OutGroupHistoryMsgEntity;
import com.eltavel.sdk.entity.im.IMGenerateDto;
import com.eltavel.sdk.entity.im.IMSessionHistoryPatientVo;
import com.eltavel.sdk.util.ResponseData;

import java.io.IOException;
import java.util.List;

public interface IMGenerateService {
    String generateUserId(IMGenerateDto dto);

    ResponseData<List<IMSessionHistoryPatientVo>> getSessionList(String cardNo) throws IOException;

    ResponseData getMsgHistory(Integer id) throws IOException;

    JSONObject getGroupMsgHistory(JSONObject jsonObject);

    ResponseData<OutGroupHistoryMsgEntity> queryByGroupId(OutGroupHistoryMsgEntity param);

    ResponseData addOrUpdateHistory(OutGroupHistoryMsgEntity entity);
}
