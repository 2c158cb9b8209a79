/*
 * Exposes the IM operations as HTTP endpoints under /im, and each handler passes its input
 * straight to IMGenerateService and returns that result unchanged. Most results come wrapped in
 * ResponseData, but generateUserId returns a bare string and getGroupMsgHistory returns raw JSON.
 */
package com.eltavel.sdk.controller;

import com.alibaba.fastjson.JSONObject;
import com.eltavel.sdk.entity.OutGroupHistoryMsgEntity;
import com.eltavel.sdk.entity.im.IMGenerateDto;
import com.eltavel.sdk.entity.im.IMSessionHistoryPatientVo;
import com.eltavel.sdk.service.IMGenerateService;
import com.eltavel.sdk.util.ResponseData;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/im")
public class IMGenerateController {
    @Autowired
    private IMGenerateService imGenerateService;

    /**
     * The body is the plain signature string, or whatever error text the service returns for it.
     */
    @PostMapping("/generateUserId")
    public String generateUserId(@RequestBody IMGenerateDto dto) {
        return imGenerateService.generateUserId(dto);
    }

    /**
     * cardNo and id are bound from query parameters by name. An absent id arrives as null and is
     * passed on as is.
     */
    @GetMapping("/getSessionList")
    public ResponseData<List<IMSessionHistoryPatientVo>> getSessionList(String cardNo) throws IOException {
        return imGenerateService.getSessionList(cardNo);
    }

    @GetMapping("/getMsgHistory")
    public ResponseData getMsgHistory(Integer id) throws IOException {
        return imGenerateService.getMsgHistory(id);
    }

    /**
     * The request JSON is forwarded untouched, and the response JSON is returned untouched too.
     */
    @PostMapping("/getGroupMsgHistory")
    public JSONObject getGroupMsgHistory(@RequestBody JSONObject jsonObject) {
        return imGenerateService.getGroupMsgHistory(jsonObject);
    }

    @PostMapping("/queryByGroupId")
    public ResponseData<OutGroupHistoryMsgEntity> queryByGroupId(@RequestBody OutGroupHistoryMsgEntity param) {
        return imGenerateService.queryByGroupId(param);
    }

    @PostMapping("/addOrUpdateHistory")
    public ResponseData addOrUpdateHistory(@RequestBody OutGroupHistoryMsgEntity entity) {
        return imGenerateService.addOrUpdateHistory(entity);
    }
}
