/*
 * Drives every IM endpoint through MockMvc, backed by a Python stub process that is given a temp
 * JSON data file. startStub seeds and writes the file, then starts the stub once before all tests.
 * addMessages appends group messages and rewrites that file. assertStored posts addOrUpdateHistory
 * and reads the row back through queryByGroupId. The static data is shared, so messages that one
 * test adds stay in place for the rest.
 */
package com.eltavel.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import cn.hutool.core.util.ZipUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONPath;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** The six jobs through the controller, the service and an in-memory database, against stubs/im_stub.py. */
@SpringBootTest(properties = {"spring.datasource.url=jdbc:h2:mem:im", "IMConfig.apiUrl=http://localhost:8088"})
@AutoConfigureMockMvc
class IMGenerateJobsTest {
    // Sessions 1 and 2 belong to card c1 and session 3 to c2, and only session 1 has messages.
    // Groups g1 to g3 start empty.
    static JSONObject data = JSON.parseObject("{sessions:[{id:1,cardNo:'c1',groupId:'g1',messages:[{text:'hi'}]},"
            + "{id:2,cardNo:'c1',groupId:'g2'},{id:3,cardNo:'c2',groupId:'g3'}],groups:{g1:[],g2:[],g3:[]}}");
    static Path file;
    static Process stub;

    @Autowired
    MockMvc mvc;

    @BeforeAll
    static void startStub() throws Exception {
        file = Files.createTempFile("im", ".json");
        addMessages("g3", 1, 3);
        // The stub takes the data file path as its argument, and inheritIO sends its output to the
        // test console.
        stub = new ProcessBuilder("python3", "stubs/im_stub.py", file.toString()).inheritIO().start();
        // Polls port 8088 up to 100 times, 100 ms apart (about ten seconds), and returns at the
        // first connection.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("localhost", 8088)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
    }

    @AfterAll
    static void stopStub() {
        stub.destroy();
    }

    // Appends MsgSeq from..to inclusive, each with a timestamp equal to its sequence. When from
    // exceeds to, as in {10, 9}, nothing is added but the file is still rewritten.
    static void addMessages(String group, int from, int to) throws IOException {
        for (int seq = from; seq <= to; seq++) {
            data.getJSONObject("groups").getJSONArray(group).add(JSON.parseObject("{MsgSeq:" + seq + ",From_Account:'u1',MsgTimeStamp:" + seq + ",MsgBody:[]}"));
        }
        Files.writeString(file, data.toJSONString());
    }

    static MockHttpServletRequestBuilder postJson(String url, String json) {
        return post(url).contentType(MediaType.APPLICATION_JSON).content(json);
    }

    String body(MockHttpServletRequestBuilder request) throws Exception {
        return mvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
    }

    JSONObject json(MockHttpServletRequestBuilder request) throws Exception {
        return JSON.parseObject(body(request));
    }

    // Expected sequence order: newestFirst(3) gives [3, 2, 1], and newestFirst(0) gives an empty
    // list.
    static List<Integer> newestFirst(int newest) {
        return IntStream.iterate(newest, seq -> seq - 1).limit(newest).boxed().collect(Collectors.toList());
    }

    @Test
    void generateUserIdGivesTheUsersSigOrTheImError() throws Exception {
        String sig = body(postJson("/im/generateUserId", "{\"userId\":\"u1\"}"));
        // Maps '*', '-' and '_' back to '+', '/' and '=', then Base64-decodes and zlib-inflates
        // the result into the JSON token.
        String token = new String(ZipUtil.unZlib(Base64.getDecoder().decode(sig.replace('*', '+').replace('-', '/').replace('_', '='))));
        assertTrue(token.contains("\"TLS.identifier\":\"u1\""), token);
        // With no userId the body is the IM error JSON, whose ErrorCode must be nonzero.
        assertNotEquals(0, JSON.parseObject(body(postJson("/im/generateUserId", "{}"))).getIntValue("ErrorCode"));
    }

    @Test
    void getSessionListGivesTheSessionsOfACard() throws Exception {
        // JSONPath collects each session id, so c1 yields sessions 1 and 2 and never 3.
        assertEquals(List.of(1, 2), JSONPath.eval(json(get("/im/getSessionList?cardNo=c1")), "$.data.id"));
        // A cardNo of only a space must count as empty.
        assertEquals("身份证号不能为空", json(get("/im/getSessionList?cardNo= ")).getString("msg"));
    }

    @Test
    void getMsgHistoryGivesASessionsMessages() throws Exception {
        assertEquals("hi", JSONPath.eval(json(get("/im/getMsgHistory?id=1")), "$.data.messages[0].text"));
        assertEquals("id不能为空", json(get("/im/getMsgHistory")).getString("msg"));
        // An id with no session gives msg "404".
        assertEquals("404", json(get("/im/getMsgHistory?id=9")).getString("msg"));
    }

    @Test
    void getGroupMsgHistoryGivesTheNewestMessagesFirst() throws Exception {
        // g3 holds MsgSeq 1 to 3 from startStub, so a request for 2 messages returns 3, then 2.
        assertEquals(List.of(3, 2), JSONPath.eval(json(postJson("/im/getGroupMsgHistory", "{\"GroupId\":\"g3\",\"ReqMsgNumber\":2}")), "$.RspMsgList.MsgSeq"));
    }

    @Test
    void queryByGroupIdRefusesABlankOrUnknownGroup() throws Exception {
        assertEquals("群组id不能为空！", json(postJson("/im/queryByGroupId", "{\"groupId\":\"\"}")).getString("msg"));
        assertEquals("未查询到该群组对话记录！", json(postJson("/im/queryByGroupId", "{\"groupId\":\"g9\"}")).getString("msg"));
    }

    /** Each step stores every message once, newest first, with lastMsgSeq the newest; the stored history is read back by queryByGroupId. */
    @Test
    void addOrUpdateHistoryStoresEachMessageOnceNewestFirst() throws Exception {
        // Each pair is the from and to passed to addMessages. {10, 9} adds nothing, so storing
        // again must not duplicate anything, and {10, 70} adds 61 messages at once.
        int[][] steps = {{1, 5}, {6, 8}, {9, 9}, {10, 9}, {10, 70}};
        for (int[] step : steps) {
            addMessages("g1", step[0], step[1]);
            assertStored("g1", step[1]);
        }
        // g2 has no messages yet, so its row must have lastMsgSeq 0 and no history.
        assertStored("g2", 0);
        addMessages("g2", 1, 3);
        assertStored("g2", 3);
    }

    void assertStored(String group, int newest) throws Exception {
        String groupJson = "{\"groupId\":\"" + group + "\"}";
        assertEquals(200, json(postJson("/im/addOrUpdateHistory", groupJson)).getIntValue("code"));
        JSONObject stored = json(postJson("/im/queryByGroupId", groupJson)).getJSONObject("data");
        assertEquals(String.valueOf(newest), stored.getString("lastMsgSeq"));
        // A null history reads as an empty array, and $.MsgSeq lists each stored sequence in
        // order.
        assertEquals(newestFirst(newest), JSONPath.eval(JSON.parseArray(Objects.toString(stored.getString("history"), "[]")), "$.MsgSeq"));
    }
}
