/*
 * At startup, and only in the DEV environment, walks every injected resource mapper, tries to
 * compile each resource's source when the mapper supports compilation, and counts and records each
 * failure. checkAll drives the loop, and checkRes handles one mapper, appending messages to the
 * shared static ERROR_ARRAY. A resource-check flag on AbstractResourceMapper is set before the
 * loop and removed after it. Any failure logs a banner, a random quote and a numbered error list,
 * then throws ServiceException to stop startup; otherwise a success banner and a random tip are
 * logged.
 */
package com.af.v4.system.runtime.service;

import com.af.v4.system.common.core.enums.EnvType;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.expression.core.Program;
import com.af.v4.system.common.liuli.utils.ApplicationUtils;
import com.af.v4.system.common.plugins.core.CommonTools;
import com.af.v4.system.common.resource.mapper.AbstractResourceMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 资源检查
 */
@Service
public class ResCheckService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ResCheckService.class);

    /**
     * Filled by checkRes across all mappers and never cleared, so checkAll's numbered list covers
     * every failure in the order it was found.
     */
    private static final List<String> ERROR_ARRAY = new ArrayList<>();

    /**
     * One entry is picked at random and appended to the failure summary.
     */
    private static final String[] sentence = new String[]{
            "软件开发往往是这样：最开始的90%代码占用了开始的90%的开发时间；剩下10%代码同样需要90%的开发时间。",
            "这不是一个bug，这只是一个未列出来的特性。",
            "作为一个程序员，郁闷的事情是，⾯对一个代码块，却不敢去修改。更糟糕的是，这个代码块还是⾃⼰写的。",
            "在系统测试阶段查找并修复 Bug，花费的时间和工作量是让开发者自己找 Bug 的三倍。在正式上线后查找并修复 Bug，花费的时间和工作量是系统测试阶段的十倍。因此一定要让开发者自己做单元测试。",
            "不要站着调试。站着会让你的耐心减半，而且你需要集中所有精力。",
            "测试可以发现bug的存在，但不能证明bug不存在。",
            "新系统的每个新用户都会发现一类新的Bug。",
            "修复损坏的程序的第一步就是让它不断失败。",
            "有两种方法能写出没有错误的程序；但只有第三种好用。",
            "代码写的越急，程序跑得越慢。"
    };

    /**
     * One entry is picked at random and logged after a successful check.
     */
    private static final String[] prompt = new String[]{
            "生产环境下关闭Hibernate的自动建表，这是一个基本常识，好在我们已经这么做了。",
            "如何优雅的写Logic？使用Logic for IDEA提示插件，获得更智能的开发体验。",
            "不用怀念V3，往前走，别回头。",
            "将Logic文件像Java一样按照不同模块不同作用存放，这样的项目层级结构会更清晰。",
            "当你写出了超过150行的复杂SQL，尝试离开位置，到外面透透气，回来再想想，有没有更好的解决办法呢。",
            "如果你需要实现的业务涉及到使用新的框架、技术或者依赖，请与研发组确认，不要自己尝试增加任何依赖。",
            "如何成为一名好的程序员？偷懒吧，「懒」是程序员应有的美德，学着用软件工程思想来减少自己的重复低效工作。",
            "后端接口超过10秒就必须优化了，对于大量数据处理的业务，尝试用MQ，异步或者任务调度框架。",
            "代码可以重构，但重构前一定要备份，一定要备份，一定要备份。"
    };

    private final ApplicationUtils applicationUtils;
    private final List<AbstractResourceMapper<?>> abstractResourceMappers;

    public ResCheckService(ApplicationUtils applicationUtils,
                           List<AbstractResourceMapper<?>> abstractResourceMappers) {
        this.applicationUtils = applicationUtils;
        this.abstractResourceMappers = abstractResourceMappers;
    }

    /**
     * Runs once after the bean is constructed; the ServiceException thrown below fails bean
     * initialisation, which is how startup gets stopped.
     */
    @PostConstruct
    public void checkAll() {
        EnvType envType = applicationUtils.getEnvType();
        // Any environment other than DEV skips the whole check, so the flag is never set and
        // nothing is compiled.
        if (envType != EnvType.DEV) {
            LOGGER.info("==================跳过资源检查==================");
            return;
        }

        LOGGER.info("==================开始资源强制检查==================");
        // 结果
        boolean throwError = false;
        StringBuilder msg = new StringBuilder("检查结果：");

        // The flag stays set only while the mappers are checked and is removed straight after the
        // loop.
        AbstractResourceMapper.RESOURCE_CHECK_FLAG.set(true);
        for (AbstractResourceMapper<?> mapper : abstractResourceMappers) {
            // A nonzero count marks the run as failed but does not stop the loop, so every mapper
            // still gets checked; for example, 2 compile errors in one mapper add a line saying it
            // has 2 errors.
            int errorNum = this.checkRes(mapper);
            if (errorNum > 0) {
                throwError = true;
                msg.append("\n * >>>ERROR: ").append(mapper.getResType()).append("强制检查未通过，共有").append(errorNum).append("项错误");
            }
        }
        AbstractResourceMapper.RESOURCE_CHECK_FLAG.remove();

        if (throwError) {
            String errorWelcome = """
                    /***
                     * _ooOoo_
                     * o8888888o
                     * 88" . "88
                     * (| -_- |)
                     *  O\\ = /O
                     * ___/`---'\\____
                     * .   ' \\\\| |// `.
                     * / \\\\||| : |||// \\
                     * / _||||| -:- |||||- \\
                     * | | \\\\\\ - /// | |
                     * | \\_| ''\\---/'' | |
                     * \\ .-\\__ `-` ___/-. /
                     * ___`. .' /--.--\\ `. . __
                     * ."" '< `.___\\_<|>_/___.' >'"".
                     * | | : `- \\`.;`\\ _ /`;.`/ - ` : | |
                     * \\ \\ `-. \\_ __\\ /__ _/ .-` / /
                     * ======`-.____`-.___\\_____/___.-`____.-'======
                     * `=---='
                     * .............................................
                     * 佛曰：bug泛滥，我已瘫痪！
                    """;
            // The summary and random quote are added to the banner text and logged as a single
            // error entry before the detailed list.
            msg.append("\n * >>> 至理名言：").append(sentence[CommonTools.getRandomNumber(0, sentence.length - 1)]);
            errorWelcome += ("\n * " + msg + "\n");
            LOGGER.error(errorWelcome);
            // Entries are numbered from 1, so ERROR_ARRAY.get(0) is logged as item 1.
            for (int i = 0; i < ERROR_ARRAY.size(); i++) {
                StringBuilder item = new StringBuilder();
                LOGGER.error(item.append(" * ").append(i + 1).append(". ").append(ERROR_ARRAY.get(i)).toString());
            }
            LOGGER.error("==================资源强制检查完成==================\n");
            try {
                // Waits one second before throwing; if interrupted, it throws a RuntimeException
                // wrapping the interruption instead of the ServiceException.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // 抛出一个异常，强制退出程序
            throw new ServiceException("资源检查未通过，程序已强制中止");
        } else {
            String successWelcome = """
                    /***
                     *                    _ooOoo_
                     *                   o8888888o
                     *                   88" . "88
                     *                   (| -_- |)
                     *                    O\\ = /O
                     *                ____/`---'\\____
                     *              .   ' \\\\| |// `.
                     *               / \\\\||| : |||// \\
                     *             / _||||| -:- |||||- \\
                     *               | | \\\\\\ - /// | |
                     *             | \\_| ''\\---/'' | |
                     *              \\ .-\\__ `-` ___/-. /
                     *           ___`. .' /--.--\\ `. . __
                     *        ."" '< `.___\\_<|>_/___.' >'"".
                     *       | | : `- \\`.;`\\ _ /`;.`/ - ` : | |
                     *         \\ \\ `-. \\_ __\\ /__ _/ .-` / /
                     * ======`-.____`-.___\\_____/___.-`____.-'======
                     *                    `=---='
                     *
                     * .............................................
                     *          佛祖保佑             永无BUG
                     */""";
            LOGGER.info(successWelcome);
            LOGGER.info("小提示：{}", prompt[CommonTools.getRandomNumber(0, prompt.length - 1)]);
        }
    }

    /**
     * Counts the failures for one mapper. Compile failures come from Program.parse, and a
     * RuntimeException from reading or wrapping the source is recorded as a missing-location
     * error; each failure appends a message to ERROR_ARRAY. Mappers that do not support
     * compilation count every resource as correct.
     */
    private int checkRes(AbstractResourceMapper<? extends AbstractResourceMapper.CommonResource> mapper) {
        Map<String, ?> resMap = mapper.getAllMap();
        // AtomicInteger is used so the forEach lambda can update the counts, since it cannot
        // reassign local ints.
        AtomicInteger success = new AtomicInteger(0);
        AtomicInteger error = new AtomicInteger(0);
        int size = resMap.size();
        LOGGER.info("检查{}资源，共 {} 个...", mapper.getResType(), size);
        resMap.forEach((key, value) -> {
            // getResource and the alias and path getters run outside the try, so an exception from
            // them is not counted and propagates out of checkAll.
            AbstractResourceMapper.CommonResource resource = mapper.getResource(key);
            String alias = resource.getAlias();
            String path = resource.getPath();
            try {
                if (mapper.isSupportCompile()) {
                    String source = resource.getSource();
                    Program program = new Program(source);
                    try {
                        // Only a RuntimeException from parse is counted as a compile error; its
                        // message is appended to the recorded text.
                        program.parse();
                        success.addAndGet(1);
                    } catch (RuntimeException e) {
                        String message = e.getMessage();
                        ERROR_ARRAY.add(mapper.getResType() + "资源[" + alias + "](" + path + ")编译错误，" + message);
                        error.addAndGet(1);
                    }
                } else {
                    success.addAndGet(1);
                }
            } catch (RuntimeException e) {
                ERROR_ARRAY.add(mapper.getResType() + "资源文件[" + alias + "]指向了一个不存在的位置：" + path);
                error.addAndGet(1);
            }
        });
        // For example, with 5 resources, 4 that parse and 1 that fails, this gives a total of 5,
        // correct 4 and error 1; correct plus error equals the total unless an exception escaped.
        String resultMsg = mapper.getResType() + "资源检查完成，共 " + size + " 个," + "正确 " + success.get() + " 个,错误 " + error.get() + " 个";
        if (error.get() > 0) {
            LOGGER.error(resultMsg);
        } else {
            LOGGER.info(resultMsg);
        }
        // Zero means this mapper passed; checkAll adds a failure line for any positive count.
        return error.get();
    }

}
