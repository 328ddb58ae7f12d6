/*
 * Base for environment cards, which are either blank or bound to one EnvironmentAxis from a family
 * chosen by the subclass. The binding comes from an Axis string tag on the stack when present,
 * otherwise from the fixed axis given to the constructor, and is resolved through
 * EnvironmentAxisRegistry. Using a blank stack on the server samples the player's surroundings and
 * writes the tag. Using a bound stack applies the axis's card effect through
 * CloudworksPlayerDataManager, either for the player or, with a team terminal in the off hand, for
 * the team owner. One card is consumed only when the effect reports it was applied.
 */
package mekanism.cloudworks.common.item;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nonnull;

import mekanism.cloudworks.api.environment.EnvironmentAxis;
import mekanism.cloudworks.api.environment.EnvironmentAxisRegistry;
import mekanism.cloudworks.common.card.CloudworksCardEffect;
import mekanism.cloudworks.common.card.CloudworksCardEffects;
import mekanism.cloudworks.common.item.prefab.ItemCloudworksCard;
import mekanism.cloudworks.common.registries.CloudworksItems;
import mekanism.cloudworks.common.service.CloudworksPlayerDataManager;
import mekanism.cloudworks.common.team.CloudworksTeamContext;
import mekanism.common.util.LangUtils;

import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ActionResult;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumHand;
import net.minecraft.util.NonNullList;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.TextComponentTranslation;
import net.minecraft.world.World;
import net.minecraftforge.common.util.Constants;

/**
 * 环境卡的共享行为：
 * <p>空壳右键采样并绑定一条轴；绑定态右键施加该轴的卡效，成功时消耗一张。副手持团队终端时以团队属主的身份施加。
 */
public abstract class ItemEnvironmentCard extends ItemCloudworksCard {

    /**
     * NBT key that holds the bound axis id in ResourceLocation string form.
     */
    private static final String AXIS_TAG = "Axis";
    /**
     * Null for blank cards; when set, it is used only for stacks that carry no Axis tag, and
     * cardEffect requires it.
     */
    private final ResourceLocation fixedAxis;

    /**
     * 空壳默认构造：绑定轴从物品栈 NBT 读取。
     */
    protected ItemEnvironmentCard() {
        this.fixedAxis = null;
    }

    /**
     * 绑定态构造,把物品实例钉死到一条轴。
     */
    protected ItemEnvironmentCard(ResourceLocation fixedAxis) {
        this.fixedAxis = Objects.requireNonNull(fixedAxis, "fixedAxis");
    }

    /**
     * 本卡面向的轴家族(采样与创造栏列表都只在这族内)
     */
    protected abstract List<EnvironmentAxis> axes();

    /**
     * 绑定态物品名的语言键
     */
    protected abstract String shellKey();

    /**
     * 轴的端词,填入绑定物品名的格式槽
     */
    protected abstract String axisWord(EnvironmentAxis axis);

    /**
     * 探测判据:族内该轴是否与此 world 中 player 所处的环境相符。
     */
    protected abstract boolean matches(EnvironmentAxis axis, World world, EntityPlayer player);

    /**
     * 采样钩子：默认取族内第一条匹配的轴，无匹配为 null
     */
    protected EnvironmentAxis sampleAxis(World world, EntityPlayer player) {
        for (EnvironmentAxis axis : axes()) {
            if (matches(axis, world, player)) {
                return axis;
            }
        }
        return null;
    }

    /**
     * 按轴的种类返回对应的卡物品。
     */
    public static Item cardFor(EnvironmentAxis axis) {
        // Maps the axis kind to the card item of that family; a kind with no case here throws.
        switch (axis.kind()) {
            case BIOME:
                return CloudworksItems.BiomeCard;
            case DIMENSION:
                return CloudworksItems.DimensionCard;
            case STRUCTURE:
                return CloudworksItems.StructureCard;
            case WEATHER:
                return CloudworksItems.WeatherCard;
            default:
                throw new IllegalArgumentException("Unknown environment card family: " + axis.kind());
        }
    }

    /**
     * 代码构造绑定态物品
     */
    public static ItemStack bound(Item card, ResourceLocation axisId) {
        ItemStack stack = new ItemStack(card);
        NBTTagCompound tag = new NBTTagCompound();
        // A null id throws before any tag is written.
        tag.func_74778_a(AXIS_TAG, Objects.requireNonNull(axisId, "axisId").toString());
        stack.func_77982_d(tag);
        return stack;
    }

    /**
     * 从物品栈读绑定轴:空壳或 NBT 损坏时皆为 null。
     */
    public static ResourceLocation axisIdOf(ItemStack stack) {
        if (stack.func_190926_b() || !stack.func_77942_o()) {
            return null;
        }
        NBTTagCompound tag = stack.func_77978_p();
        // Requires the tag to be a string; an Axis tag of another type counts as no binding here,
        // while hasAxisTag still sees it.
        if (tag == null || !tag.func_150297_b(AXIS_TAG, Constants.NBT.TAG_STRING)) {
            return null;
        }

        // An id string that ResourceLocation rejects yields null rather than an exception.
        try {
            return new ResourceLocation(tag.func_74779_i(AXIS_TAG));
        } catch (RuntimeException invalid) {
            return null;
        }
    }

    /**
     * 绑定态判定只看物品栈是否带 Axis 标签
     */
    private static boolean hasAxisTag(ItemStack stack) {
        // Checks only for the key, of any type, so a stack with a malformed Axis tag still counts
        // as tagged.
        return stack != null && !stack.func_190926_b() && stack.func_77942_o() && stack.func_77978_p() != null && stack.func_77978_p().func_74764_b(AXIS_TAG);
    }

    /**
     * 已绑定的那条轴:带标签时按 NBT 查，否则取固定轴;无轴、NBT 损坏或未注册为 null。
     */
    private EnvironmentAxis boundAxis(ItemStack stack) {
        // A tagged stack never falls back to fixedAxis. An unreadable or unregistered id gives
        // null here, which func_77659_a reports as a corrupt card rather than resampling.
        if (hasAxisTag(stack)) {
            ResourceLocation id = axisIdOf(stack);
            return id == null ? null : EnvironmentAxisRegistry.byId(id);
        }
        return fixedAxis == null ? null : EnvironmentAxisRegistry.byId(fixedAxis);
    }

    /**
     * 仅固定轴的卡有：由轴的 effectId 查回卡效；空壳卡抛出异常。
     */
    @Override
    public CloudworksCardEffect cardEffect() {
        if (fixedAxis == null) {
            throw new IllegalStateException("Blank sampling cards resolve their effect from NBT");
        }
        EnvironmentAxis axis = EnvironmentAxisRegistry.byId(fixedAxis);
        if (axis == null) {
            throw new IllegalStateException("Unknown fixed environment axis: " + fixedAxis);
        }
        // Resolves the effect id carried by the fixed axis, ignoring any Axis tag a particular
        // stack may have.
        return CloudworksCardEffects.get(axis.effectId());
    }

    @Nonnull
    @Override
    public String func_77653_i(@Nonnull ItemStack stack) {
        EnvironmentAxis axis = boundAxis(stack);
        if (axis == null) {
            // Blank or unresolvable stacks use the item's translation key plus .name_empty.
            return LangUtils.localize(func_77658_a() + ".name_empty");
        }

        // shellKey is a format string whose slot receives the axis word.
        return LangUtils.localizeWithFormat(shellKey(), axisWord(axis));
    }

    @Override
    public void func_150895_a(@Nonnull CreativeTabs tab, @Nonnull NonNullList<ItemStack> items) {
        if (!func_194125_a(tab)) {
            return;
        }

        // Lists one blank card followed by one tag-bound stack per axis of the family, in the
        // order axes() returns them.
        items.add(new ItemStack(this));
        for (EnvironmentAxis axis : axes()) {
            items.add(bound(this, axis.id()));
        }
    }

    @Nonnull
    @Override
    public ActionResult<ItemStack> func_77659_a(World world, EntityPlayer player, @Nonnull EnumHand hand) {
        ItemStack stack = player.func_184586_b(hand);
        // The client only reports success; sampling and effects happen on the server.
        if (world.field_72995_K) {
            return new ActionResult<>(EnumActionResult.SUCCESS, stack);
        }
        if (stack.func_190926_b()) {
            return new ActionResult<>(EnumActionResult.FAIL, stack);
        }

        EnvironmentAxis axis = boundAxis(stack);
        if (axis == null) {
            // A tag that is present but unresolvable, for example an id the registry does not
            // know, is refused instead of being overwritten by sampling.
            if (hasAxisTag(stack)) {
                player.func_145747_a(new TextComponentTranslation("chat.cloudworks.card_corrupt"));
                return new ActionResult<>(EnumActionResult.FAIL, stack);
            }
            // No tag and no fixed axis means the stack is still blank.
            return sample(world, player, stack);
        }

        return activate(player, stack, axis);
    }

    private ActionResult<ItemStack> sample(World world, EntityPlayer player, ItemStack stack) {
        EnvironmentAxis axis = sampleAxis(world, player);
        if (axis != null) {
            // Keeps any other tags on the stack and only adds or replaces Axis; the whole stack
            // becomes bound and nothing is consumed.
            NBTTagCompound tag = stack.func_77978_p();
            if (tag == null) {
                tag = new NBTTagCompound();
            }
            tag.func_74778_a(AXIS_TAG, axis.id().toString());
            stack.func_77982_d(tag);
            player.func_145747_a(new TextComponentTranslation("chat.cloudworks.axis_bound", axisWord(axis)));
            return new ActionResult<>(EnumActionResult.SUCCESS, stack);
        }
        player.func_145747_a(new TextComponentTranslation("chat.cloudworks.axis_sampling_failed"));
        return new ActionResult<>(EnumActionResult.FAIL, stack);
    }

    private ActionResult<ItemStack> activate(EntityPlayer player, ItemStack stack, EnvironmentAxis axis) {
        UUID owner = player.func_110124_au();
        ItemStack offhand = player.func_184592_cb();
        // A team terminal in the off hand redirects the effect to the team owner. This happens
        // only if a team owner is found and the player may access it; otherwise nothing is
        // applied.
        if (offhand != null && !offhand.func_190926_b() && offhand.func_77973_b() == CloudworksItems.TeamTerminal) {
            UUID teamOwner = CloudworksTeamContext.owner(player);
            if (teamOwner == null || !CloudworksTeamContext.canAccess(player, teamOwner)) {
                player.func_145747_a(new TextComponentTranslation("cloudworks.error.team_required"));
                return new ActionResult<>(EnumActionResult.FAIL, stack);
            }
            owner = teamOwner;
        }
        final CloudworksCardEffect.Result result;
        // A storage exception is reported to the player and leaves the card unconsumed.
        try {
            result = CloudworksPlayerDataManager.INSTANCE.applyCardEffect(owner, CloudworksCardEffects.get(axis.effectId()));
        } catch (RuntimeException unavailable) {
            player.func_145747_a(new TextComponentTranslation("cloudworks.error.storage"));
            return new ActionResult<>(EnumActionResult.FAIL, stack);
        }
        // A result that was not applied still sends its own message, but it costs nothing and
        // returns FAIL.
        if (result.applied()) {
            stack.func_190918_g(1);
        }
        player.func_145747_a(new TextComponentTranslation(result.messageKey(), result.messageArguments()));
        return new ActionResult<>(result.applied() ? EnumActionResult.SUCCESS : EnumActionResult.FAIL, stack);
    }
}
