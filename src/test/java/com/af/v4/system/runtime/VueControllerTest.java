/*
 * Checks the GET /vue endpoints that return front-end configuration: one config by name, all
 * configs keyed by name, and the reply for an unknown name.
 */
package com.af.v4.system.runtime;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

@SpringBootTest
@AutoConfigureMockMvc
class VueControllerTest {
    @Autowired
    private MockMvc mockMvc;

    private MockHttpServletResponse fetch(String path) throws Exception {
        return mockMvc.perform(get(path)).andReturn().getResponse();
    }

    @Test
    void getsConfigWithOrWithoutJsonSuffix() throws Exception {
        assertThat(new JSONObject(fetch("/vue/test").getContentAsString()).getInt("a")).isEqualTo(1);
        // A .json suffix in the path must give the same body as the bare name.
        assertThat(fetch("/vue/test.json").getContentAsString()).isEqualTo(fetch("/vue/test").getContentAsString());
    }

    @Test
    void getsAllConfigsByName() throws Exception {
        // Every config name becomes a key; at least app and test must be present.
        assertThat(new JSONObject(fetch("/vue").getContentAsString()).keySet()).contains("app", "test");
    }

    @Test
    void unknownConfigGives704() throws Exception {
        MockHttpServletResponse response = fetch("/vue/nothing");
        // Expects the non-standard HTTP status 704 with a plain text body rather than an R body,
        // decoded as UTF-8 for the Chinese message.
        assertThat(response.getStatus()).isEqualTo(704);
        assertThat(response.getContentAsString(StandardCharsets.UTF_8)).isEqualTo("获取配置信息失败");
    }
}
