/*
 * Connects an instant messaging REST service to a local group-history table. It imports user
 * accounts and returns a signature for each one, sends session and message-history lookups to the
 * service at BASE_URL, and stores each group's chat history through OutGroupHistoryMsgMapper.
 * Every call to the messaging API signs in as "administrator" with a TLSSigAPIv2 signature built
 * from sdkAppId and secretKey. addOrUpdateHistory pulls the newest 20 group messages through
 * getGroupMsgHistory. On the first save it stores those messages as they are; after that,
 * pullingHistory pages backward from the newest message down to the stored lastMsgSeq, and the new
 * messages are merged into the saved JSON array.
 */
package com.eltavel.sdk.service.impl;

import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.eltavel.sdk.entity.OutGroupHistoryMsgEntity;
import com.eltavel.sdk.entity.im.IMGenerateDto;
import com.eltavel.sdk.entity.im.IMSessionHistoryPatientVo;
import com.eltavel.sdk.mapper.OutGroupHistoryMsgMapper;
import com.eltavel.sdk.service.IMGenerateService;
import com.eltavel.sdk.util.HttpUtils;
import com.eltavel.sdk.util.ResponseData;
import com.tencentyun.TLSSigAPIv2;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.internal.StringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class IMGenerateServiceImpl implements IMGenerateService {
    private Logger logger = LoggerFactory.getLogger(IMGenerateServiceImpl.class);
    @Value("${IMConfig.sdkAppId}")
    private long sdkAppId;

    @Value("${IMConfig.secretKey}")
    private String secretKey;

    @Value("${IMConfig.apiUrl}")
    private String apiUrl;

    @Autowired
    private OutGroupHistoryMsgMapper groupHistoryMsgMapper;

    /**
     * Signature lifetime in seconds (604800 is seven days), used by generateUserId for both the
     * administrator signature and the returned user signature.
     */
    private long expier = 604800;

    /**
     * Lifetime in seconds of the administrator signature that getGroupMsgHistory creates on every
     * call.
     */
    private long adminExpier = 604800;

    private long userExpier = 2592000;


    /**
     * Joined with the path constants below by getSessionList and getMsgHistory.
     */
    private String BASE_URL = "http://localhost:8088/im";
    private String GET_SESSION_LIST = "/getSessionList";
    private String GET_MSG_HISTORY = "/getMsgHistory";


    /**
     * Imports dto's user as an account, adding Nick and FaceUrl only when they are non-empty. If
     * ErrorCode reads "0", it returns a fresh signature for that user ID. Otherwise it returns the
     * service's raw response text.
     */
    @Override
    public String generateUserId(IMGenerateDto dto) {

        TLSSigAPIv2 api = new TLSSigAPIv2(sdkAppId, secretKey);
        String userSig = api.genUserSig("administrator", expier);

        Map<String, Object> map = new HashMap<>();
        map.put("UserID", dto.getUserId());
        if (StrUtil.isNotEmpty(dto.getUserName())) {
            map.put("Nick", dto.getUserName());
        }
        if (StrUtil.isNotEmpty(dto.getFaceUrl())) {
            map.put("FaceUrl", dto.getFaceUrl());
        }

        //即时通信服务-->导入账号
        String postUrl = String.format("%s/v4/im_open_login_svc/account_import?sdkappid=%s&identifier=%s&usersig=%s&contenttype=json", apiUrl, sdkAppId, "administrator", userSig);
        // The administrator identity and its signature travel in the query string, and the account
        // fields travel as the JSON body.
        RestTemplate restTemplate = new RestTemplate();
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<Map<String, Object>> entity = new HttpEntity<>(map, headers);
        ResponseEntity<String> response = restTemplate.exchange(postUrl, HttpMethod.POST, entity, String.class);
        String responseBody = response.getBody();
        if (responseBody != null) {
            JSONObject jsonObject = JSONObject.parseObject(responseBody);
            // Success is judged by the string form of ErrorCode, so both a numeric 0 and the text
            // "0" count.
            if (jsonObject.get("ErrorCode").toString().equals("0")) {
                return api.genUserSig(dto.getUserId(), expier);
            }
        }

        // On failure the response text is returned unchanged, so the same String carries either a
        // signature or the service's JSON error.
        return responseBody;
    }


    /**
     * Rejects a blank card number before any request is made. The number is URL-encoded as UTF-8,
     * and the "data" field of the reply is mapped onto the VO list.
     */
    @Override
    public ResponseData<List<IMSessionHistoryPatientVo>> getSessionList(String cardNo) throws IOException {
        if (StringUtils.isBlank(cardNo)) {
            return ResponseData.error("身份证号不能为空");
        }
        logger.info("查询对话列表--------身份证号：{}", cardNo);
        String url = BASE_URL + GET_SESSION_LIST + "?cardNo=" + URLEncoder.encode(cardNo, "UTF-8");
        String s = HttpUtils.get(url);
        JSONObject parse = (JSONObject) JSONObject.parse(s);
        List<IMSessionHistoryPatientVo> data = JSONObject.parseArray(parse.get("data").toString(), IMSessionHistoryPatientVo.class);
        return ResponseData.success(data);
    }

    /**
     * The id must be non-null. Only a "code" of "200" counts as success, and any other code is
     * passed back as the error message.
     */
    @Override
    public ResponseData getMsgHistory(Integer id) throws IOException {
        if (id == null) {
            return ResponseData.error("id不能为空");
        }
        logger.info("查询对话详情--------对话id：{}", id);
        String url = BASE_URL + GET_MSG_HISTORY + "?id=" + id;
        String s = HttpUtils.get(url);
        JSONObject parse = (JSONObject) JSONObject.parse(s);
        String code = parse.get("code").toString();
        if ("200".equals(code)) {
            String msg = parse.get("msg").toString();
            // "msg" holds JSON as text, so it is parsed a second time into an object.
            JSONObject JSONMsg = (JSONObject) JSONObject.parse(msg);
            return ResponseData.success(JSONMsg);
        } else {
            return ResponseData.error(code);
        }
    }

    /**
     * Posts the caller's JSON (GroupId, ReqMsgNumber and optionally ReqMsgSeq) as the body. A new
     * administrator signature and a non-negative random value are made for each request.
     */
    @Override
    public JSONObject getGroupMsgHistory(JSONObject jsonObject) {
        TLSSigAPIv2 api = new TLSSigAPIv2(sdkAppId, secretKey);
        String userSig = api.genUserSig("administrator", adminExpier);
        Integer random = RandomUtils.nextInt();
        //即时通信服务-->拉取群历史消息
        String postUrl = String.format("%s/v4/group_open_http_svc/group_msg_get_simple?sdkappid=%s&identifier=%s&usersig=%s&random=%s&contenttype=json", apiUrl, sdkAppId, "administrator", userSig, random);

        String responseBody = HttpUtil.post(postUrl, jsonObject.toString());
        logger.info(responseBody);
        return JSONObject.parseObject(responseBody);
    }

    /**
     * A blank group id returns an error before the table is queried, and a group with no stored
     * row gives an error result.
     */
    @Override
    public ResponseData<OutGroupHistoryMsgEntity> queryByGroupId(OutGroupHistoryMsgEntity param){

        String groupId = param.getGroupId();
        if (StringUtil.isBlank(groupId)){
            return ResponseData.error("群组id不能为空！");
        }

        OutGroupHistoryMsgEntity entity = groupHistoryMsgMapper.selectOne(Wrappers.<OutGroupHistoryMsgEntity>lambdaQuery()
                .eq(OutGroupHistoryMsgEntity::getGroupId,groupId));

        if (entity== null){
            return  ResponseData.error("未查询到该群组对话记录！");
        }

        return ResponseData.success(entity);

    }

    /**
     * Creates or extends the single stored row for the entity's group. Both branches stamp the
     * same formatted time string.
     */
    @Override
    public ResponseData addOrUpdateHistory(OutGroupHistoryMsgEntity entity) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String timeStr = format.format(new Date());

    JSONObject param = new JSONObject();
        param.put("GroupId",entity.getGroupId());
        param.put("ReqMsgNumber",20);
        JSONObject groupMsgHistory = getGroupMsgHistory(param);
        // The null check lets a missing response or a missing RspMsgList fall through to the
        // empty-history case.
        JSONArray rspMsgList = groupMsgHistory == null ? null : groupMsgHistory.getJSONArray("RspMsgList");
        List<OutGroupHistoryMsgEntity> list = groupHistoryMsgMapper.selectList(
                Wrappers.<OutGroupHistoryMsgEntity>lambdaQuery()
                        .eq(OutGroupHistoryMsgEntity::getGroupId,entity.getGroupId())
        );

        // First save. The code treats element 0 as the newest message, matching the descending
        // order the update branch keeps.
        if (list.size()==0){
            entity.setCreateTime(timeStr);
            if (rspMsgList != null && rspMsgList.size() > 0) {
                JSONObject rspMsg = rspMsgList.getJSONObject(0);
                Integer msgSeq = rspMsg.getInteger("MsgSeq");
                // 将历史对话记录放到自己的字段中
                entity.setHistory(rspMsgList.toString());
                entity.setLastMsgSeq(msgSeq+"");
            }else {
                // Storing "0" lets the later Integer.parseInt succeed, and every message with a
                // positive MsgSeq then counts as new.
                entity.setLastMsgSeq("0");
            }
            groupHistoryMsgMapper.insert(entity);
        }else {
            // Only the first row found for the group is merged.
            OutGroupHistoryMsgEntity outGroupHistoryMsgEntity = list.get(0);
            String history = outGroupHistoryMsgEntity.getHistory();
            JSONArray jsonArray = history == null ? new JSONArray() : JSONArray.parseArray(history);
            //上次拉取到的MsgSeq
            String lastMsgSeq = outGroupHistoryMsgEntity.getLastMsgSeq();
            // Passing null makes pullingHistory begin with a fresh fetch of the newest page.
            JSONArray arr = pullingHistory(null,Integer.parseInt(lastMsgSeq),entity.getGroupId());
            // When nothing newer exists, nothing is written and updateTime is left as it was.
            if (arr.size()==0){
                return ResponseData.success();
            }
            jsonArray.addAll(arr);
            //按MsgSeq降序排序
            jsonArray.sort((a, b) -> {
                return ((JSONObject)b).getInteger("MsgSeq")-((JSONObject)a).getInteger("MsgSeq");
            });

            entity.setLastMsgSeq(jsonArray.getJSONObject(0).getString("MsgSeq"));
            entity.setHistory(jsonArray.toString());

            entity.setUpdateTime(timeStr);

            // The row is matched by group id rather than by primary key.
            groupHistoryMsgMapper.update(entity,Wrappers.<OutGroupHistoryMsgEntity>lambdaUpdate()
                    .eq(OutGroupHistoryMsgEntity::getGroupId,entity.getGroupId())
            );

        }
        return ResponseData.success();
    }


    /**
     * 轮询拉取对话记录信息
     * @param arr 拉取到的对话集合
     * @param lastSeq 上次拉取到的对话序列
     * @param groupId  群组Id
     * @return 返回拉取对话集合
     */
    private JSONArray  pullingHistory(JSONArray arr, Integer lastSeq,String groupId){
        JSONObject param = new JSONObject();
        param.put("GroupId",groupId);
        param.put("ReqMsgNumber",20);
        // First call: it fetches the newest page and drops messages at or below lastSeq. Stepping
        // i back after each removal keeps the element that shifts into position i from being
        // skipped.
        if (arr==null) {
            arr= getGroupMsgHistory(param).getJSONArray("RspMsgList");
            if (arr==null){
                return new JSONArray();
            }
            for (int i = 0; i < arr.size(); i++) {
                JSONObject json = arr.getJSONObject(i);
                Integer msgSeq = json.getInteger("MsgSeq");
                if (msgSeq<=lastSeq){
                    arr.remove(i);
                    i--;
                }
            }
            if (arr.size()==0){
                return arr;
            }
        }
        // The last element holds the smallest sequence collected so far, and the next page starts
        // one below it. For example, with lastSeq 10 and the oldest kept message at 31, the
        // request uses ReqMsgSeq 30.
        JSONObject jsonObject = arr.getJSONObject(arr.size()-1);
        int msgSeq = jsonObject.getInteger("MsgSeq")-1;
        // If the next sequence would already be at or below lastSeq, no gap remains and the
        // collected messages are returned.
        if (msgSeq<=lastSeq){
            return arr;
        }

        param.put("ReqMsgSeq",msgSeq);
        JSONObject groupMsgHistory = getGroupMsgHistory(param);
        JSONArray rspMsgList = groupMsgHistory.getJSONArray("RspMsgList");
        for (int i=0;i<rspMsgList.size();i++){
            JSONObject json =rspMsgList.getJSONObject(i);
            msgSeq = json.getInteger("MsgSeq");
            // Only messages newer than lastSeq are appended, so the overlap with stored history is
            // never added again.
            if (lastSeq<msgSeq){
                arr.add(json);
            }
        }
        // If this page's oldest message is still more than one above lastSeq, messages in between
        // remain. For example, with lastSeq 10 and a page ending at 15, it recurses; a page ending
        // at 11 stops. The recursion extends arr in place, so its return value is not needed.
        Integer minSeq = rspMsgList.getJSONObject(rspMsgList.size()-1).getInteger("MsgSeq");
        if (minSeq>lastSeq+1){
            pullingHistory(arr,lastSeq,groupId);

        }
        return arr;
    }

}
