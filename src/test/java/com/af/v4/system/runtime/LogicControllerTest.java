/*
 * Exercises the /logic endpoints end to end through MockMvc against the full application context,
 * using the real Redis through RedisService and captured standard output. Each test checks one
 * reply shape, caching, locking, async or header behaviour the endpoints must keep. Random UUIDs
 * keep Redis entries cached by earlier runs out of the way.
 */
package com.af.v4.system.runtime;

import com.af.v4.system.common.redis.RedisService;
import com.af.v4.system.common.resource.constant.CacheKey;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

@SpringBootTest
@AutoConfigureMockMvc
@ExtendWith(OutputCaptureExtension.class)
class LogicControllerTest {
    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private RedisService redisService;

    private MockHttpServletResponse call(String path, String body) throws Exception {
        // Sends JSON and an X-Test header, which openApiPassesRawBodyWithHeaders reads back.
        return mockMvc.perform(post(path).contentType(MediaType.APPLICATION_JSON).header("X-Test", "t").content(body))
                .andReturn().getResponse();
    }

    private JSONObject json(String path, String body) throws Exception {
        // Decodes as UTF-8 because replies hold Chinese text and the mock response would otherwise
        // decode with its default charset.
        return new JSONObject(call(path, body).getContentAsString(StandardCharsets.UTF_8));
    }

    @Test
    void runPassesJsonBodyAndQueryParams() throws Exception {
        JSONObject reply = json("/logic/echo?q=2", "{\"a\": 1}");
        assertThat(reply.getInt("code")).isEqualTo(200);
        // The body field keeps its number 1 while the query value arrives as the string "2", with
        // both merged into data.
        assertThat(reply.getJSONObject("data").toMap()).containsEntry("a", 1).containsEntry("q", "2");
    }

    @Test
    void openApiPassesRawBodyWithHeaders() throws Exception {
        // Expects the raw body under str and the request headers under header.
        JSONObject data = json("/logic/openapi/echo", "raw").getJSONObject("data");
        assertThat(data.getString("str")).isEqualTo("raw");
        assertThat(data.getJSONObject("header").getString("X-Test")).isEqualTo("t");
    }

    @Test
    void requestDataSourceHeaderHoldsForItsThread() throws Exception {
        // Sends no content type, so only the data source header matters; the test expects that
        // header's value back in data.value.
        JSONObject reply = new JSONObject(mockMvc.perform(post("/logic/datasource").header("X-DataSource", "ds1"))
                .andReturn().getResponse().getContentAsString());
        assertThat(reply.getJSONObject("data").getString("value")).isEqualTo("ds1");
    }

    @Test
    void asyncRepliesAtOnceAndLogsResult(CapturedOutput output) throws Exception {
        assertThat(json("/logic/async/hello", "{\"name\": \"甲\"}").getString("data")).isEqualTo("ok");
        assertThat(json("/logic/openapi/async/hello", "{\"name\": \"乙\"}").getString("data")).isEqualTo("ok");
        // Polls up to 50 times at 100 ms, about 5 s, for the second call's log line, since results
        // are logged after the replies have already returned.
        for (int i = 0; i < 50 && !output.getOut().contains("异步调用结果：你好，乙"); i++) {
            Thread.sleep(100);
        }
        assertThat(output.getOut()).contains("异步调用结果：你好，甲", "异步调用结果：你好，乙");
    }

    @Test
    void cacheKeyParamServesStoredResult() throws Exception {
        String id = UUID.randomUUID().toString();
        JSONObject first = json("/logic/cachedById", "{\"id\": \"" + id + "\", \"x\": 1}");
        // The same id with a different x must return the first reply, so the cache is keyed by id
        // alone; similar ignores key order.
        JSONObject again = json("/logic/cachedById", "{\"id\": \"" + id + "\", \"x\": 2}");
        JSONObject other = json("/logic/cachedById", "{\"id\": \"" + id + "-2\", \"x\": 1}");
        assertThat(again.similar(first)).isTrue();
        assertThat(other.similar(first)).isFalse();
    }

    @Test
    void cachedHeaderContentKeepsHeaders() throws Exception {
        String body = "{\"p\": \"" + UUID.randomUUID() + "\"}";
        MockHttpServletResponse first = call("/logic/headerCached", body);
        MockHttpServletResponse again = call("/logic/headerCached", body);
        // Both replies must carry X-Logic, so the cached copy keeps its headers; identical bodies,
        // now included, show the second reply was not recomputed.
        assertThat(first.getHeader("X-Logic")).isEqualTo("yes");
        assertThat(again.getHeader("X-Logic")).isEqualTo("yes");
        assertThat(new JSONObject(first.getContentAsString()).getJSONObject("data").has("now")).isTrue();
        assertThat(again.getContentAsString()).isEqualTo(first.getContentAsString());
    }

    @Test
    void rawBodyCacheKeyLeavesOutRequestHeaders() throws Exception {
        String body = "raw" + UUID.randomUUID();
        // Raw body without a JSON type; differing X-Request-ID values must not change the cache
        // key, so the second reply equals the first.
        String first = mockMvc.perform(post("/logic/headerCached").header("X-Request-ID", "1").content(body))
                .andReturn().getResponse().getContentAsString();
        String again = mockMvc.perform(post("/logic/headerCached").header("X-Request-ID", "2").content(body))
                .andReturn().getResponse().getContentAsString();
        assertThat(again).contains("now").isEqualTo(first);
    }

    @Test
    void statusResultBecomesOkOrFail() throws Exception {
        assertThat(json("/logic/status", "{\"status\": 200}").getString("data")).isEqualTo("数据");
        // A status given as a number or as a string must both count as success and yield the data.
        assertThat(json("/logic/status", "{\"status\": \"200\"}").getString("data")).isEqualTo("数据");
        JSONObject fail = json("/logic/status", "{\"status\": 403}");
        assertThat(fail.getInt("code")).isEqualTo(403);
        assertThat(fail.getString("msg")).isEqualTo("无权限");
    }

    @Test
    void callbackApiRepliesRawResult() throws Exception {
        // The reply is the Logic result itself, with no code, msg or data wrapper.
        assertThat(json("/logic/callback", "{\"a\": 1}").toMap()).containsOnlyKeys("a");
    }

    @Test
    void unknownLogicFailsNamingIt() throws Exception {
        JSONObject reply = json("/logic/nothing", "{}");
        assertThat(reply.getInt("code")).isEqualTo(404);
        assertThat(reply.getString("msg")).contains("nothing");
    }

    @Test
    void heldLockGivesDemoteOrConflict() throws Exception {
        String id = UUID.randomUUID().toString();
        CountDownLatch locked = new CountDownLatch(2);
        CountDownLatch release = new CountDownLatch(1);
        for (String logicName : List.of("demoted", "busy")) {
            new Thread(() -> {
                try {
                    // Each thread takes the lock key the test expects a request for that Logic and
                    // id to use, with wait 0 and a 30 s lease, and holds it until release is
                    // counted down.
                    redisService.lock(CacheKey.getLogicDataCacheKey(logicName, id), 0, 30, () -> {
                        locked.countDown();
                        try {
                            return release.await(30, TimeUnit.SECONDS);
                        } catch (InterruptedException e) {
                            throw new IllegalStateException(e);
                        }
                    });
                } catch (InterruptedException ignored) {
                    // 测试中不会发生
                }
            }).start();
        }
        // Waits until both threads hold their locks, so the requests below meet locks that are
        // already held.
        assertThat(locked.await(10, TimeUnit.SECONDS)).isTrue();
        try {
            String body = "{\"id\": \"" + id + "\"}";
            // Expected: the locked demoted Logic answers through its demote Logic, while busy is
            // rejected with 409.
            assertThat(json("/logic/demoted", body).getJSONObject("data").getString("value")).isEqualTo("降级");
            JSONObject conflict = json("/logic/busy", body);
            assertThat(conflict.getInt("code")).isEqualTo(409);
            assertThat(conflict.getString("msg")).isEqualTo("重复请求");
        } finally {
            // Frees both lock threads even when an assertion fails, so the locks do not outlive
            // the test.
            release.countDown();
        }
    }
}
